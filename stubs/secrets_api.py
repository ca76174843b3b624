#!/usr/bin/env python3
"""Stand-in for the secrets web API that the app reaches through RestClient, which can't be had here.

A small working server on 127.0.0.1 that keeps the secrets in memory, starting from secrets.json
beside this file ("minutes" is how long before the start a secret was sent; "pending" ones await
moderation). Run: python3 stubs/secrets_api.py PORT (0 takes a free port). It prints the port it
listens on, then one line for each request: method, path and its sorted parameters.
"""
import json
import os
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

GENDERS = {"uomo": 1, "donna": 2, "1": 1, "2": 2}
ORDERS = {"1": lambda s: -s["time"], "2": lambda s: -score(s), "3": lambda s: s["time"]}

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "secrets.json"), encoding="utf-8") as f:
	secrets = json.load(f)
started = time.time()
for s in secrets:
	s["time"] = started - 60 * s.pop("minutes")
	s["status"] = "pending" if s.pop("pending", False) else "published"
	s["voters"], s["code"] = {}, "s%d" % s["id"]


def score(secret):
	return secret["votes"] + sum(secret["voters"].values())


def time_ago(when):
	minutes = int((time.time() - when) // 60)
	for size, one, many in ((1440, "giorno", "giorni"), (60, "ora", "ore"), (1, "minuto", "minuti")):
		if minutes >= size:
			n = minutes // size
			return "%d %s fa" % (n, one if n == 1 else many)
	return "pochi secondi fa"


def number(value, default):
	try:
		return int(value)
	except (TypeError, ValueError):
		return default


class Handler(BaseHTTPRequestHandler):

	def answer(self, code, body):
		data = json.dumps(body).encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", "application/json; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		if self.new_visitor:
			self.send_header("Set-Cookie", "visitor=%s; Path=/" % self.visitor)
		self.end_headers()
		self.wfile.write(data)

	def handle_request(self, query):
		url = urlparse(self.path)
		name = url.path.rstrip("/").rsplit("/", 1)[-1]
		params = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
		print(self.command, name, urlencode(sorted(params.items())), flush=True)
		cookies = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
		self.new_visitor = "visitor" not in cookies
		self.visitor = cookies.get("visitor") or uuid.uuid4().hex
		if not self.headers.get("Authorization", "").startswith("Basic "):
			return self.answer(401, {"message": "Accesso non autorizzato."})
		action = getattr(self, "%s_%s" % (self.command.lower(), name.replace("-", "_")), None)
		if action is None:
			return self.answer(404, {"message": "Pagina non trovata."})
		self.answer(200, action(params))

	def do_GET(self):
		self.handle_request(urlparse(self.path).query)

	def do_POST(self):
		length = int(self.headers.get("Content-Length", 0))
		self.handle_request(self.rfile.read(length).decode("utf-8"))

	def log_message(self, format, *args):
		pass

	def get_secrets(self, params):
		section = params.get("section") or "1"
		found = [s for s in secrets if s["status"] == ("pending" if section == "5" else "published")]
		query = params.get("query", "").lower()
		if query:
			found = [s for s in found if query in s["message"].lower()]
		if params.get("gender"):
			found = [s for s in found if s["gender"] == GENDERS.get(params["gender"])]
		if params.get("age"):
			found = [s for s in found if s["age"] == number(params["age"], None)]
		found.sort(key=ORDERS.get(section, ORDERS["1"]))
		per_page = max(number(params.get("posts_per_page"), 10), 1)
		first = (max(number(params.get("page"), 1), 1) - 1) * per_page
		return {"data": {"secrets": [self.public(s) for s in found[first:first + per_page]]}}

	def public(self, secret):
		url = "http://%s/s/%s" % (self.headers.get("Host", "127.0.0.1"), secret["code"])
		vote = secret["voters"].get(self.visitor, 0)
		return {
			"id": str(secret["id"]), "permalink": "segreto-%d" % secret["id"], "code": secret["code"],
			"url": url, "social_url": url, "message": secret["message"], "age": str(secret["age"]),
			"gender": str(secret["gender"]), "votes": str(score(secret)),
			"date": time.strftime("%d/%m/%Y", time.localtime(secret["time"])),
			"time": time.strftime("%H:%M", time.localtime(secret["time"])), "time_ago": time_ago(secret["time"]),
			"comments_url": url + "#commenti", "comments_count": str(secret["comments"]),
			"is_voted_down": vote < 0, "is_voted_up": vote > 0,
		}

	def find(self, key, value, status):
		for s in secrets:
			if key(s) == value and s["status"] == status:
				return s
		return None

	def post_votes(self, params):
		secret = self.find(lambda s: "segreto-%d" % s["id"], params.get("permalink"), "published")
		if secret is None or params.get("type") not in ("1", "2"):
			return {"message": "Voto non valido."}
		secret["voters"][self.visitor] = 1 if params["type"] == "1" else -1
		return {"message": "", "votes": str(score(secret))}

	def post_mod_vote(self, params):
		secret = self.find(lambda s: str(s["id"]), params.get("id"), "pending")
		if secret is None or params.get("status") not in ("YES", "NO"):
			return {"message": "Voto di moderazione non valido."}
		if params["status"] == "YES":
			secret["status"], secret["time"] = "published", time.time()
		else:
			secret["status"] = "rejected"
		return {"message": ""}

	def post_secret(self, params):
		if not 41 <= len(params.get("message", "")) <= 500:
			return {"message": "Il segreto deve avere da 41 a 500 caratteri."}
		if not 14 <= number(params.get("age"), 0) <= 70:
			return {"message": "Scegli la tua età, da 14 a 70 anni."}
		if params.get("gender") not in ("1", "2"):
			return {"message": "Scegli se sei un uomo o una donna."}
		if params.get("privacy") != "1":
			return {"message": "Devi accettare le condizioni sulla privacy."}
		new_id = max(s["id"] for s in secrets) + 1
		secret = {"id": new_id, "gender": int(params["gender"]), "age": int(params["age"]),
			"votes": 0, "comments": 0, "message": params["message"], "time": time.time(), "status": "pending",
			"voters": {}, "code": "s%d" % new_id}
		secrets.append(secret)
		return {"message": "", "code": secret["code"]}


if __name__ == "__main__":
	server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
	print(server.server_address[1], flush=True)
	server.serve_forever()
