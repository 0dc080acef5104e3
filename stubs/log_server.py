#!/usr/bin/env python3
"""Stand-in for the log-upload server behind client.GpsClient (the app's server_host setting, TCP
port 9667).

GpsClient sends per connection one line "PUT <mode> <length> <account> <name> <password>" and then
<length> bytes. The server stores them as <record dir>/<account>/<name> and answers one line,
"OK <length> <name>", or "ERR <reason>". Mode "check" refuses a name the account already has;
"no_check" overwrites it. An account's first upload sets its password; later ones must match.

Start: python3 stubs/log_server.py <record dir> [port, default 9667]; prints "ready <port>".
"""
import os
import socketserver
import sys
import threading

import standin

lock = threading.Lock()
passwords = {}  # account -> password


def store(mode, length, account, name, password, data):
    if mode not in ("check", "no_check"):
        return "ERR unknown mode " + mode
    if len(data) != length:
        return "ERR got %d of %d bytes" % (len(data), length)
    if not account or not password or "/" in account + name or name.startswith("."):
        return "ERR bad account or name"
    if passwords.setdefault(account, password) != password:
        return "ERR wrong password"
    folder = os.path.join(sys.argv[1], account)
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, name)
    if mode == "check" and os.path.exists(path):
        return "ERR exists " + name
    with open(path, "wb") as f:
        f.write(data)
    return "OK %d %s" % (length, name)


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        head = self.rfile.readline().decode("utf-8", "replace").rstrip("\r\n").split(" ", 5)
        if len(head) != 6 or head[0] != "PUT" or not head[2].isdigit():
            reply = "ERR expected PUT <mode> <length> <account> <name> <password>"
        else:
            data = self.rfile.read(int(head[2]))
            with lock:
                reply = store(head[1], int(head[2]), head[3], head[4], head[5], data)
        self.wfile.write((reply + "\n").encode("utf-8"))


standin.serve(socketserver.ThreadingTCPServer, Handler, 9667)
