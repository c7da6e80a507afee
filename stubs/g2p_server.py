#!/usr/bin/env python3
"""Stand-in for the app's G2P (grapheme-to-phoneme) server, on this machine.

Answers TtsHelper's POST {"txt", "in"} with {"status": 0, "phns": [{"lid", "seg", "len", "ids"}]},
one entry for each part of the text between punctuation marks. The phonemes come from Debian's
espeak-ng (Mandarin voice, IPA); each phoneme symbol becomes an id.
Start: python3 stubs/g2p_server.py [port]  (default 8765; 0 picks a free port). It prints
"listening <port>" once ready; point the app at it with -Dg2p.url=http://127.0.0.1:<port>/ts/audio/g2p.
"""
import json
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LANG_ZH = 3


def phoneme_ids(segment):
    ipa = subprocess.run(["espeak-ng", "-q", "-v", "cmn", "--ipa", segment],
                         capture_output=True, text=True, check=True).stdout
    ipa = re.sub(r"\([a-z-]+\)|\s", "", ipa)
    return [3 + ord(symbol) % 97 for symbol in ipa]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        phns = []
        for segment in re.split(r"[,.!?;:，。！？；：、\s]+", request["txt"]):
            if segment:
                ids = phoneme_ids(segment)
                phns.append({"lid": LANG_ZH, "seg": segment, "len": len(ids), "ids": ids})
        body = json.dumps({"status": 0, "phns": phns}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("listening", server.server_address[1], flush=True)
    server.serve_forever()
