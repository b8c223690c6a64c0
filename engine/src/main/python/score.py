"""Python scoring process of the engine (python.PythonController).

Started by the engine as: <command> --log <file> --port <port> [--dynaproto]. Connects to the
engine's Python listener on 127.0.0.1:<port>, sends its metadata (a "<version>,<message API
version>" line, then its model segments - none - and an empty line, each as a Java writeUTF
string), then answers every transaction: a 4-byte big-endian length and a msgapi.Transaction
(protobuf, msgapi_pb2 generated from transaction/src/main/proto/msgapi.proto into
engine/target/python) is answered the same way with the RRR result fields set. A length of -1
ends the process.
"""
import argparse
import logging
import socket
import struct

import msgapi_pb2

MODEL_ID = "PYTHON"
MODEL_VERSION = "1"
RESOLVE = "2"  # smh_resp_req of PythonAction.Type.RESOLVE


def write_utf(sock, text):
    data = text.encode("utf-8")
    sock.sendall(struct.pack(">H", len(data)) + data)


def read_exactly(sock, n):
    buf = bytearray()
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise EOFError("engine closed the connection")
        buf.extend(chunk)
    return bytes(buf)


def score(request):
    """Score 0..9999 from the transaction amount: 1 point per 10 units."""
    reply = msgapi_pb2.Transaction()
    if request.smh.smh_resp_req == RESOLVE:
        return reply  # no model segments, so no entity keys to resolve
    amount = request.rqo.rqo_tran_amt if request.rqo.HasField("rqo_tran_amt") else 0.0
    reply.rrr.rrr_model_id_1 = MODEL_ID
    reply.rrr.rrr_model_version_1 = MODEL_VERSION
    reply.rrr.rrr_score_1 = min(9999, max(0, int(amount // 10)))
    return reply


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--log", required=True)
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--api", default="06.01.00", help="message API version")
    parser.add_argument("--dynaproto", action="store_true")
    args = parser.parse_args()
    logging.basicConfig(filename=args.log, level=logging.INFO, format="%(asctime)s %(levelname)s %(message)s")

    sock = socket.create_connection((args.host, args.port))
    sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
    write_utf(sock, MODEL_VERSION + "," + args.api)
    write_utf(sock, "")  # end of model segments
    logging.info("connected to %s:%d", args.host, args.port)
    count = 0
    try:
        while True:
            (length,) = struct.unpack(">i", read_exactly(sock, 4))
            if length < 0:
                logging.info("stop received")
                break
            request = msgapi_pb2.Transaction()
            request.ParseFromString(read_exactly(sock, length))
            data = score(request).SerializeToString()
            sock.sendall(struct.pack(">i", len(data)) + data)
            count += 1
    except EOFError as e:
        logging.info("%s", e)
    finally:
        logging.info("%d transactions scored", count)
        sock.close()


if __name__ == "__main__":
    main()
