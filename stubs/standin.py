"""Shared part of the server stand-ins in stubs/ (no stand-in itself): start on 127.0.0.1, reply."""
import sys


def serve(server_class, handler, default_port):
    """Serves on the port of argv[2] (default_port, 0 = any free one); prints "ready <port>"."""
    server_class.allow_reuse_address = True
    server = server_class(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else default_port), handler)
    print("ready", server.server_address[1], flush=True)
    server.serve_forever()


def send(handler, data, content_type):
    """Answers an HTTP request with 200 and data."""
    handler.send_response(200)
    handler.send_header("Content-Type", content_type)
    handler.send_header("Content-Length", str(len(data)))
    handler.end_headers()
    handler.wfile.write(data)
