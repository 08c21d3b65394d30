#!/usr/bin/env python3
"""Stand-in for the outside servers that the app talks to, for runs on this machine only.

One port plays two parts:
- the video site: GET /watch?v=ID answers a watch page whose ytInitialPlayerResponse lists the
  audio files in MEDIA/ID (one per itag, named like 140.m4a or 251.webm). The .webm formats come
  ciphered (signatureCipher); the player script at /player.js holds the decipher function that
  undoes the cipher. /media/ID/FILE serves a file's bytes, and refuses a wrong signature. An
  unknown id gets a page with no formats.
- the MP3 conversion services, reached through the JVM's proxy setting (http.proxyHost and
  http.proxyPort): a request for any other host whose URL holds a known video id gets that id's
  .mp3 as audio/mpeg; any other gets 404.

Usage: python3 stubs/server.py PORT MEDIA_FOLDER
"""
import hashlib
import json
import mimetypes
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1])
MEDIA = sys.argv[2]
SITE_HOSTS = ("127.0.0.1", "localhost")

# Split into characters, reverse, swap the first with the fifth, drop the first two, join.
PLAYER_JS = """var Qz={rv:function(a){a.reverse()},sw:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c},sp:function(a,b){a.splice(0,b)}};
var Yk=function(a){a=a.split("");Qz.rv(a,0);Qz.sw(a,5);Qz.sp(a,2);return a.join("")};
"""


def signature(video_id, name):
    return hashlib.sha1(f"{video_id}/{name}".encode()).hexdigest()


def cipher(sig):
    """The inverse of Yk: each of its steps undone, last first."""
    a = list("xy" + sig)
    b = 5 % len(a)
    a[0], a[b] = a[b], a[0]
    a.reverse()
    return "".join(a)


def videos():
    return [v for v in os.listdir(MEDIA) if os.path.isdir(os.path.join(MEDIA, v))]


def watch_page(video_id):
    formats = []
    if video_id in videos():
        for name in sorted(os.listdir(os.path.join(MEDIA, video_id))):
            itag, ext = os.path.splitext(name)
            if not itag.isdigit():
                continue
            url = f"http://127.0.0.1:{PORT}/media/{video_id}/{name}"
            if ext == ".webm":
                cipher_params = {"s": cipher(signature(video_id, name)), "sp": "sig", "url": url}
                formats.append({"itag": int(itag), "signatureCipher": urllib.parse.urlencode(cipher_params)})
            else:
                formats.append({"itag": int(itag), "url": url})
    response = {"videoDetails": {"videoId": video_id, "title": video_id},
                "streamingData": {"adaptiveFormats": formats}}
    return ("<html><body><script>var ytInitialPlayerResponse = " + json.dumps(response) + ";</script>"
            '<script>ytcfg.set({"jsUrl":"/player.js"});</script></body></html>')


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        host = url.hostname or self.headers.get("Host", "").split(":")[0]
        if host not in SITE_HOSTS:
            return self.conversion_service()
        query = urllib.parse.parse_qs(url.query)
        parts = url.path.split("/")
        if url.path == "/watch":
            return self.answer("text/html", watch_page(query.get("v", [""])[0]).encode())
        if url.path == "/player.js":
            return self.answer("text/javascript", PLAYER_JS.encode())
        if len(parts) == 4 and parts[1] == "media" and parts[2] in videos():
            path = os.path.join(MEDIA, parts[2], parts[3])
            if os.path.isfile(path):
                if parts[3].endswith(".webm") and query.get("sig") != [signature(parts[2], parts[3])]:
                    return self.send_error(403, "wrong signature")
                return self.send_file(path)
        self.send_error(404)

    def conversion_service(self):
        for video_id in videos():
            if video_id in self.path:
                folder = os.path.join(MEDIA, video_id)
                for name in os.listdir(folder):
                    if name.endswith(".mp3"):
                        return self.send_file(os.path.join(folder, name), "audio/mpeg")
        self.send_error(404)

    def send_file(self, path, content_type=None):
        with open(path, "rb") as f:
            self.answer(content_type or mimetypes.guess_type(path)[0] or "application/octet-stream", f.read())

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print(f"serving {MEDIA} on 127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
