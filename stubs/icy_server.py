#!/usr/bin/env python3
"""Stand-in for a radio station's ICY stream server, which can't be had here.

Serves a stream of silent bytes at any path to a client that asks for Icy-MetaData, with a
StreamTitle block after every icy-metaint bytes. The titles come from the command line and take
turns. Usage: python3 stubs/icy_server.py [--port 8001] [--metaint 8192] "Artist - Title" ...
"""
import argparse
import itertools
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def metadata_block(title):
    text = ("StreamTitle='%s';" % title.replace("'", "")).encode("utf-8")
    units = (len(text) + 15) // 16
    return bytes([units]) + text.ljust(units * 16, b"\0")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8001)
    parser.add_argument("--metaint", type=int, default=8192)
    parser.add_argument("--interval", type=float, default=5.0, help="seconds between titles")
    parser.add_argument("titles", nargs="*", default=["Wallaby Radio - Live"])
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.0"

        def do_GET(self):
            icy = self.headers.get("Icy-MetaData") == "1"
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            if icy:
                self.send_header("icy-metaint", str(args.metaint))
            self.end_headers()
            try:
                for title in itertools.cycle(args.titles):
                    self.wfile.write(bytes(args.metaint))
                    if icy:
                        self.wfile.write(metadata_block(title))
                    self.wfile.flush()
                    time.sleep(args.interval)
            except (BrokenPipeError, ConnectionResetError):
                pass

    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
