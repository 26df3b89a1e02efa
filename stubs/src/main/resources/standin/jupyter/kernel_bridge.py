# Part of the host stand-in: the kernel end of a notebook session. Starts a Jupyter kernel with
# jupyter_client and relays messages: each stdin line {"channel", "msg_id", "msg_type", "content"}
# is sent to the kernel; each kernel message is written to stdout as one line of the same form
# (plus "parent_msg_id"). The first line out is {"ready": true}.
import json
import os
import sys

import zmq
from jupyter_client.manager import start_new_kernel

km, kc = start_new_kernel(kernel_name=sys.argv[1] if len(sys.argv) > 1 else "python3")
channels = {"shell": kc.shell_channel, "control": kc.control_channel, "iopub": kc.iopub_channel}
receivers = {"shell": kc.get_shell_msg, "control": kc.get_control_msg, "iopub": kc.get_iopub_msg}


def emit(obj):
    sys.stdout.write(json.dumps(obj, default=str) + "\n")
    sys.stdout.flush()


def send(line):
    m = json.loads(line)
    msg = kc.session.msg(m["msg_type"], m["content"])
    msg["header"]["msg_id"] = msg["msg_id"] = m["msg_id"]
    kc.session.send(channels[m["channel"]].socket, msg)


poller = zmq.Poller()
for channel in channels.values():
    poller.register(channel.socket, zmq.POLLIN)
stdin = sys.stdin.fileno()
poller.register(stdin, zmq.POLLIN)
emit({"ready": True})
pending = b""
try:
    while True:
        for sock, _ in poller.poll():
            if sock == stdin:
                data = os.read(stdin, 65536)
                if not data:
                    raise SystemExit
                pending += data
                while b"\n" in pending:
                    line, pending = pending.split(b"\n", 1)
                    send(line)
                continue
            name = next(n for n, c in channels.items() if c.socket is sock)
            msg = receivers[name](timeout=0)
            emit({"channel": name, "msg_id": msg["header"]["msg_id"], "msg_type": msg["header"]["msg_type"],
                  "parent_msg_id": msg["parent_header"].get("msg_id"), "content": msg["content"]})
finally:
    kc.stop_channels()
    km.shutdown_kernel(now=True)
