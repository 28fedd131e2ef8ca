#!/usr/bin/env python3
"""Stand-in for the news web service at https://news.example/tncms/, which can't be had here.

Serves HTTPS on 127.0.0.1, port 443 unless another is given, with the self-signed certificate in
news.example.pem beside this file. Its content is news_data.json; what clients write (registered
tokens and their topics, asset lists, video markers) is kept in memory until it stops.
Run: python3 stubs/news_server.py [port]
"""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "news_data.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)
TOPICS = {topic["id"]: topic for topic in DATA["topics"]}

subscriptions = {}  # registered device token -> ids of its topics
asset_lists = {}  # auth token -> {list name -> asset ids}
markers = {}  # (auth token, asset id) -> seconds watched
lock = threading.Lock()


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def find(items, key, value):
    for item in items:
        if item[key] == value:
            return item
    raise HttpError(404, f"no {key} {value}")


def success(value):
    return {"success": value}


def search(p):
    found = DATA["assets"]
    if "q" in p:
        found = [a for a in found if p["q"].lower() in (a["title"] + " " + a["content"]).lower()]
    if "c[]" in p:
        found = [a for a in found if a["section"] in p["c[]"].split(",")]
    if "a" in p:
        found = [a for a in found if a["author"] == p["a"]]
    if "t" in p:
        found = [a for a in found if a["type"] in p["t"].split(",")]
    if "nsa" in p:
        found = [a for a in found if a["section"] != p["nsa"]]
    offset = int(p.get("o", 0))
    return {"total": len(found), "results": found[offset:offset + int(p.get("l", 10))]}


def notification(p):
    action = p.get("action")
    if action == "register":
        subscriptions.setdefault(p["token"], set())
        return success(True)
    if action == "token_refresh":
        if p["old_token"] not in subscriptions:
            return success(False)
        subscriptions[p["new_token"]] = subscriptions.pop(p["old_token"])
        return success(True)
    if action in ("subscribe", "unsubscribe"):
        topics = subscriptions.get(p["token"])
        if topics is None or p["topic"] not in TOPICS:
            return success(False)
        if action == "subscribe":
            topics.add(p["topic"])
        else:
            topics.discard(p["topic"])
        return success(True)
    if action == "topics":
        return {"topics": [TOPICS[t] for t in sorted(subscriptions.get(p["token"], ()))]}
    raise HttpError(400, f"unknown action {action}")


def list_editions(p):
    publication = find(DATA["publications"], "id", p["pub_id"])
    return [e for e in DATA["editions"] if e["pub_id"] == publication["id"]]


def edition_pages(edition_id):
    return [page for page in DATA["pages"] if page["edition_id"] == edition_id]


def merge_pdf(p):
    edition = find(DATA["editions"], "uuid", p["uuid"])
    return {"uuid": edition["uuid"], "pages": len(edition_pages(edition["id"])),
            "url": f"https://news.example/tncms/eedition/pdf/{edition['uuid']}.pdf"}


def set_marker(p):
    markers[(signed_in(p), p["asset_id"])] = int(p["seconds"])
    return success(True)


def signed_in(p):
    if not p.get("authtoken"):
        raise HttpError(401, "authtoken required")
    return p["authtoken"]


def user_lists(p):
    return asset_lists.setdefault(signed_in(p), {})


def add_asset(p):
    lists = user_lists(p)
    find(DATA["assets"], "id", p["asset"])
    ids = lists.setdefault(p["list"], [])
    if p["asset"] not in ids:
        ids.append(p["asset"])
    return success(True)


def remove_asset(p):
    ids = user_lists(p).get(p["list"], [])
    if p["asset"] in ids:
        ids.remove(p["asset"])
    return success(True)


def list_asset(asset):
    fields = {key: asset[key] for key in ("id", "title", "start_time", "type", "preview_url")}
    return dict(fields, media={"url": asset.get("media_url")})


def get_assets(p):
    return {"results": [list_asset(find(DATA["assets"], "id", i)) for i in user_lists(p).get(p["list"], [])]}


def weather(p):
    if p["zipcode"] not in DATA["weather"]:
        raise HttpError(404, f"no weather for zipcode {p['zipcode']}")
    return DATA["weather"][p["zipcode"]]


def forecast(p):
    if p["type"] not in ("hourly", "daily"):
        raise HttpError(400, f"unknown forecast type {p['type']}")
    return {"results": weather(p)[p["type"]][:int(p["period"])]}


ROUTES = {
    "webservice/v1/editorial/get": lambda p: find(DATA["assets"], "id", p["id"]),
    "webservice/v1/editorial/search": search,
    "webservice/v1/app/notification": notification,
    "webservice/v1/eedition/list_publications": lambda p: DATA["publications"],
    "webservice/v1/eedition/list_editions": list_editions,
    "webservice/v1/eedition/list_pages": lambda p: {
        "pages": edition_pages(find(DATA["editions"], "id", p["edition_id"])["id"])},
    "webservice/v1/eedition/get_page": lambda p: find(DATA["pages"], "id", p["page_id"]),
    "eedition/mergepdf": merge_pdf,
    "webservice/v1/video/set_marker": set_marker,
    "webservice/v1/assetlist/add_asset": add_asset,
    "webservice/v1/assetlist/remove_asset": remove_asset,
    "webservice/v1/assetlist/get_lists": lambda p: {"results": list(user_lists(p))},
    "webservice/v1/assetlist/get_assets": get_assets,
    "webservice/v1/user/get_public_profile": lambda p: find(DATA["users"], "id", p["user"]),
    "webservice/v1/weather/forecast": forecast,
    "webservice/v1/weather/alerts": lambda p: {"results": weather(p)["alerts"]},
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer("")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def answer(self, form):
        url = urlsplit(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query + "&" + form, keep_blank_values=True).items()}
        route = ROUTES.get(url.path.removeprefix("/tncms/").rstrip("/"))
        try:
            if route is None:
                raise HttpError(404, f"no such path {url.path}")
            with lock:
                status, body = 200, route(params)
        except HttpError as e:
            status, body = e.status, {"error": str(e)}
        except (KeyError, ValueError) as e:
            status, body = 400, {"error": f"missing or bad parameter {e}"}
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "news.example.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"news server on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()
