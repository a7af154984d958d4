"""Stand-in for the app's feed server, which can't be had here.

A plain HTTP server on localhost that answers the feed's three requests from its own data
(feed.json beside this file, or a file of the same form given as the first argument):
  ?o=ch&cid=C&wid=W  {"c": ..., "w": ...}: whether the churches, the wisdoms, hold an id above C, W
  ?o=uc&l=N          the N churches with the highest ids, highest first
  ?o=uw&l=N          the same for the wisdoms
Usage: python3 stubs/feed_server.py [DATA.json] [PORT]   (port 8047 by default, as jrss_url says)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "feed.json")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8047

with open(DATA, encoding="utf-8") as f:
    data = json.load(f)


def answer(query):
    o = query.get("o")
    if o == "ch":
        return {"c": any(i["id"] > int(query["cid"]) for i in data["churches"]),
                "w": any(i["id"] > int(query["wid"]) for i in data["wisdoms"])}
    if o in ("uc", "uw"):
        items = data["churches" if o == "uc" else "wisdoms"]
        return sorted(items, key=lambda i: i["id"], reverse=True)[:int(query["l"])]
    raise KeyError(o)


class FeedHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
        try:
            body, status = json.dumps(answer(query), ensure_ascii=False).encode("utf-8"), 200
        except (KeyError, ValueError):
            body, status = b"bad request", 400
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", PORT), FeedHandler).serve_forever()
