#!/usr/bin/env python3
"""Stand-in for the rain overlay's weather host (AttributionUpdater's "rainviewer.com"), reached
through the app's own tile server (the map's tile_server setting, e.g. "xs:127.0.0.1:<port>").

Serves GET /weather/<source>?lat=<deg>&lon=<deg>: the rain at that place on the newest radar frame
(frames every 10 minutes) of a made-up moving rain field, answered as one line
"<mm/h> <frame time, epoch s>". Each request and its answer are appended to
<record dir>/requests.txt. Other paths get 404.

Start: python3 stubs/weather_server.py <record dir> [port, default any free one]; prints "ready <port>".
"""
import http.server
import math
import os
import sys
import time
import urllib.parse

import standin


def rain(lat, lon, frame):
    """Bands of rain 0..8 mm/h drifting east by about a degree an hour."""
    drift = frame / 3600.0
    return max(0.0, 8 * math.sin(math.radians(40 * lat)) * math.cos(math.radians(40 * (lon - drift))))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        reply = None
        if url.path.startswith("/weather/") and "lat" in query and "lon" in query:
            try:
                frame = int(time.time()) // 600 * 600
                reply = "%.1f %d" % (rain(float(query["lat"][0]), float(query["lon"][0]), frame), frame)
            except ValueError:
                pass
        with open(os.path.join(sys.argv[1], "requests.txt"), "a") as f:
            f.write("%s\t%s\n" % (self.path, reply))
        if reply is None:
            self.send_error(404)
            return
        data = (reply + "\n").encode("ascii")
        standin.send(self, data, "text/plain")


standin.serve(http.server.ThreadingHTTPServer, Handler, 0)
