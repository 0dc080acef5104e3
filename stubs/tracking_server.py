#!/usr/bin/env python3
"""Stand-in for the app's live-tracking server (DataService's server_host, TCP port 8888).

TrackUploadTask sends one line per connection:
  "<user> <version> trk_begin <name>" | "... trk_finish" | "... service_stop" | "... service_restart <date> <time>"
  "<user> <version> <point|trkpoint> <epoch s> <lon> <lat> <alt> <acc> <spd> <dst> <asc> <hr> <battery %>"
The server checks the line and answers one line: "OK", or "ERR <reason>". A trkpoint is taken
only while the user has a track open (from trk_begin to trk_finish). Each line and its answer are
appended to <record dir>/tracking.txt.

Start: python3 stubs/tracking_server.py <record dir> [port, default 8888]; prints "ready <port>".
"""
import os
import socketserver
import sys
import threading

import standin

lock = threading.Lock()
open_tracks = {}  # user -> name of the track begun


def answer(line):
    t = line.split(" ")
    if len(t) < 3:
        return "ERR too short"
    user, kind = t[0], t[2]
    if kind in ("point", "trkpoint"):
        if len(t) != 13:
            return "ERR a point has 13 fields"
        try:
            [float(x) for x in t[3:]]
        except ValueError:
            return "ERR not a number"
        if kind == "trkpoint" and user not in open_tracks:
            return "ERR no track begun"
    elif kind == "trk_begin":
        if len(t) < 4:
            return "ERR no track name"
        open_tracks[user] = " ".join(t[3:])
    elif kind == "trk_finish":
        if open_tracks.pop(user, None) is None:
            return "ERR no track begun"
    elif kind not in ("service_stop", "service_restart"):
        return "ERR unknown message " + kind
    return "OK"


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode("ascii", "replace").rstrip("\r\n")
        with lock:
            reply = answer(line)
            with open(os.path.join(sys.argv[1], "tracking.txt"), "a") as f:
                f.write(line + "\t" + reply + "\n")
        self.wfile.write((reply + "\n").encode("ascii"))


standin.serve(socketserver.ThreadingTCPServer, Handler, 8888)
