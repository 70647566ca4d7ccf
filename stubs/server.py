#!/usr/bin/env python3
"""Stand-in for the QuizBD servers (admin.example, api.example, auth.example), which can't be had here.

HTTPS on 127.0.0.1:443 with the certificate that stubs/serve makes. It serves the category feed, the
Google sign-in exchange, offline package downloads and result sync from a data file (argument,
default stubs/exams.json), keeping sessions, attempts and synced results in memory.
Usage: server.py [exams.json]
"""
import hashlib
import json
import os
import re
import secrets
import ssl
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "exams.json"), encoding="utf-8"))
SESSIONS = set()
ATTEMPTS = {}  # server attempt id -> {"exam_id", "synced": {attempt_uuid, receipt, score} or None}
OFFLINE = re.compile(r"^/api/live-exams/([^/]+)/offline-attempts$")
SYNC = re.compile(r"^/api/live-exams/([^/]+)/offline-attempts/([^/]+)/sync$")


def score(exam, answers):
    key = {q["id"]: q["correct_option"] for q in exam["questions"]}
    correct = sum(1 for a in answers if a.get("option_index", -1) >= 0 and key.get(a.get("question_id")) == a["option_index"])
    wrong = sum(1 for a in answers if a.get("option_index", -1) >= 0) - correct
    return correct * exam["marks_per_correct"] - wrong * exam["negative_mark"]


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return None

    def signed_in(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:].strip() in SESSIONS

    def do_GET(self):
        if self.path.split("?")[0] == "/api/public/categories":
            return self.reply(200, {"categories": DATA["categories"]})
        self.reply(404, {"error": "not_found"})

    def do_POST(self):
        path = self.path.split("?")[0]
        body = self.body()
        if not isinstance(body, dict):
            return self.reply(400, {"error": "bad_json"})
        if path == "/api/google":
            if not str(body.get("id_token", "")).strip():
                return self.reply(400, {"error": "id_token_required"})
            token = secrets.token_urlsafe(24)
            SESSIONS.add(token)
            return self.reply(200, {"session_token": token})
        offline, sync = OFFLINE.match(path), SYNC.match(path)
        if not offline and not sync:
            return self.reply(404, {"error": "not_found"})
        if not self.signed_in():
            return self.reply(401, {"error": "unauthorized"})
        if offline:
            exam = DATA["exams"].get(offline.group(1))
            if exam is None or not exam.get("offline_enabled"):
                return self.reply(404, {"error": "exam_not_offline"})
            attempt_id = uuid.uuid4().hex
            ATTEMPTS[attempt_id] = {"exam_id": offline.group(1), "synced": None}
            package = {k: v for k, v in exam.items() if k != "offline_enabled"}
            package["revision_sha256"] = hashlib.sha256(json.dumps(exam["questions"], sort_keys=True).encode()).hexdigest()
            return self.reply(200, {"attempt": {"id": attempt_id}, "package": package})
        attempt = ATTEMPTS.get(sync.group(2))
        if attempt is None or attempt["exam_id"] != sync.group(1):
            return self.reply(404, {"error": "attempt_not_found"})
        if not body.get("attempt_uuid") or not isinstance(body.get("answers"), list):
            return self.reply(400, {"error": "bad_payload"})
        done = attempt["synced"]
        if done is not None:
            if done["attempt_uuid"] != body["attempt_uuid"]:
                return self.reply(409, {"error": "attempt_already_synced"})
            return self.reply(200, {"receipt": done["receipt"], "score": done["score"]})
        attempt["synced"] = {"attempt_uuid": body["attempt_uuid"], "receipt": uuid.uuid4().hex,
                             "score": score(DATA["exams"][sync.group(1)], body["answers"])}
        self.reply(200, {"receipt": attempt["synced"]["receipt"], "score": attempt["synced"]["score"]})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, ".certs", "cert.pem"), os.path.join(HERE, ".certs", "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in server on https://127.0.0.1:443", flush=True)
    server.serve_forever()
