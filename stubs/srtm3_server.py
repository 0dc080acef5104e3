#!/usr/bin/env python3
"""Stand-in for the app's SRTM3 tile server (DataService's srtm3_url, e.g. "xs:127.0.0.1:<port>").

Serves GET /data/SRTM3/all/<N|S>dd<E|W>ddd.hgt: SRTM3 tiles of 1x1 degree, 1201x1201 big-endian
int16 heights, rows north to south, named by the south-west corner. Tiles are made here on first
request from a smooth made-up terrain and kept as <record dir>/<name>; each request is appended to
<record dir>/requests.txt. Other paths get 404.

Start: python3 stubs/srtm3_server.py <record dir> [port, default any free one]; prints "ready <port>".
"""
import array
import http.server
import math
import os
import re
import sys
import threading

import standin

lock = threading.Lock()
TILE = re.compile(r"^/data/SRTM3/all/([NS])(\d\d)([EW])(\d\d\d)\.hgt$")


def make_tile(m):
    """Heights 600..1400 m: 1000 + 400 sin(6 lat) cos(6 lon), lat/lon in degrees of each node."""
    lat0 = int(m.group(2)) * (1 if m.group(1) == "N" else -1)
    lon0 = int(m.group(4)) * (1 if m.group(3) == "E" else -1)
    rows = [400 * math.sin(math.radians(6 * (lat0 + 1 - r / 1200))) for r in range(1201)]
    cols = [math.cos(math.radians(6 * (lon0 + c / 1200))) for c in range(1201)]
    heights = array.array("h", (round(1000 + a * b) for a in rows for b in cols))
    if sys.byteorder == "little":
        heights.byteswap()
    return heights.tobytes()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        m = TILE.match(self.path)
        with lock:
            with open(os.path.join(sys.argv[1], "requests.txt"), "a") as f:
                f.write(self.path + "\n")
            data = None
            if m:
                path = os.path.join(sys.argv[1], self.path.rsplit("/", 1)[1])
                if not os.path.exists(path):
                    with open(path, "wb") as f:
                        f.write(make_tile(m))
                with open(path, "rb") as f:
                    data = f.read()
        if data is None:
            self.send_error(404)
            return
        standin.send(self, data, "application/octet-stream")


standin.serve(http.server.ThreadingHTTPServer, Handler, 0)
