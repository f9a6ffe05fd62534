#!/usr/bin/env python3
"""Stand-in for the app's PHP backend and for the store pages it reads (Python 3 standard library only).

Serves POST /api/<name>.inc.php (form fields in, JSON out, every answer has "error") for the names in
ROUTES, GET /api/app.inMaintenance.inc.php, and GET /store/apps/details?id=<pkg> plus /icons/<pkg>.png for
the packages of the catalogue file. State lives in memory while the server runs. Run through stubs/backend.
"""
import argparse
import html
import json
import re
import secrets
import ssl
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

PAGE = 20
ACTIVE_SECONDS = 15 * 60
CATEGORIES = ["Games", "Education", "Music", "Tools", "Social", "Health", "Travel", "Finance"]
PACKAGE_RE = re.compile(r"^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$")
USERNAME_RE = re.compile(r"^[A-Za-z0-9_]{3,32}$")

OPTS = None        # command-line options
STORE = {}         # package -> title, from the catalogue file
LOCK = threading.Lock()
accounts = {}      # id -> account dict
items = {}         # id -> item dict
installs = set()   # (accountId, itemId): items.itemsToInstall
backs = set()      # (accountId, itemId): items.installBack
ratings = set()    # (fromAccountId, toAccountId)
notifications = [] # dicts, oldest first
tickets = []


class Bad(Exception):
    """Answered as {"error": true, "error_description": ...}."""


# ---- form fields -------------------------------------------------------------------------------

def text(p, name):
    value = p.get(name, "").strip()
    if not value:
        raise Bad("empty field " + name)
    return value


def number(p, name, default=None):
    value = p.get(name, "").strip()
    if not value and default is not None:
        return default
    try:
        n = int(value)
    except ValueError:
        raise Bad("bad field " + name)
    if n < 0:
        raise Bad("bad field " + name)
    return n


def real(p, name):
    try:
        return float(p.get(name, ""))
    except ValueError:
        raise Bad("bad field " + name)


# ---- texts -------------------------------------------------------------------------------------

def date_text(t):
    return time.strftime("%Y-%m-%d", time.localtime(t))


def time_ago(t):
    s = max(0, int(time.time() - t))
    for size, unit in ((86400, "day"), (3600, "hour"), (60, "minute")):
        if s >= size:
            n = s // size
            return "%d %s%s ago" % (n, unit, "" if n == 1 else "s")
    return "just now"


# ---- computed from state -----------------------------------------------------------------------

def items_of(uid):
    return [i for i in items.values() if i["owner"] == uid]


def has_installed(uid, iid):
    return (uid, iid) in installs or (uid, iid) in backs


def to_install(uid):
    """Items the user must install back: items of users who installed one of the user's items,
    not yet installed (or installed back) by the user. Newest first."""
    mine = {i["id"] for i in items_of(uid)}
    debtors = {a for (a, iid) in installs if iid in mine}
    return sorted((i for i in items.values()
                   if i["owner"] in debtors and i["owner"] != uid and not has_installed(uid, i["id"])),
                  key=lambda i: -i["id"])


def ratings_count(uid):
    return sum(1 for (_, to) in ratings if to == uid)


def installs_back_count(uid):
    return sum(1 for (a, _) in backs if a == uid)


def unread_count(uid):
    return sum(1 for n in notifications if n["to"] == uid and not n["read"])


def is_active(a):
    return time.time() - a["lastActive"] < ACTIVE_SECONDS


def can_install(uid, item):
    """The viewer installed another item of this author, and the author has installed back none of
    the viewer's items yet."""
    author = item["owner"]
    installed_other = any(a == uid and iid != item["id"] and items[iid]["owner"] == author
                          for (a, iid) in installs)
    paid_back = any(a == author and items[iid]["owner"] == uid for (a, iid) in backs)
    return installed_other and not paid_back


def feed_item(item, me):
    """One FeedItem as the viewer me (an account dict, or None for a signed-out viewer) sees it."""
    author = accounts[item["owner"]]
    uid = me["id"] if me else 0
    attempts = me["attempts"] if me else 0
    return {
        "error": False,
        "id": item["id"],
        "fromUserId": author["id"],
        "fromUserUsername": author["username"],
        "fromUserAvatar": author["avatar"],
        "createAt": item["created"],
        "date": date_text(item["created"]),
        "timeAgo": time_ago(item["created"]),
        "category": item["categoryId"],
        "categoryTitle": CATEGORIES[item["categoryId"] - 1],
        "logoUrl": item["logoUrl"],
        "title": item["title"],
        "packageUrl": item["packageUrl"],
        "installsCount": sum(1 for (_, iid) in installs | backs if iid == item["id"]),
        "itemsCount": len(items_of(uid)),
        "fromUserItemsCount": len(items_of(author["id"])),
        "fromUserRatingsCount": ratings_count(author["id"]),
        "fromUserInstallsBackCount": installs_back_count(author["id"]),
        "fromUserLastActive": is_active(author),
        "fromUserItemsToInstall": bool(me) and len(to_install(uid)) > 0,
        "fromUserIsItemExist": len(items_of(uid)) > 0,
        "fromUserInstalledItem": has_installed(uid, item["id"]),
        "fromUserToUserCanInstall": bool(me) and can_install(uid, item),
        "fromUserIsHasToWatch": attempts > 0 and attempts % 5 == 0,
        "fromUserIsNotPaidMe": True,
    }


def profile(a, me):
    uid = a["id"]
    return {
        "error": False,
        "id": uid,
        "username": a["username"],
        "country": a["country"],
        "city": a["city"],
        "avatar": a["avatar"],
        "itemsCount": len(items_of(uid)),
        "ratingsCount": ratings_count(uid),
        "installsCount": sum(1 for (x, _) in installs if x == uid),
        "installsBackCount": installs_back_count(uid),
        "lastAuthorize": a["lastAuthorize"],
        "lastAuthorizeDate": date_text(a["lastAuthorize"]),
        "lastAuthorizeTimeAgo": time_ago(a["lastAuthorize"]),
        "isRated": bool(me) and (me["id"], uid) in ratings,
    }


def account_answer(a):
    return {
        "accountId": a["id"],
        "accessToken": a["token"],
        "account": [{
            "username": a["username"],
            "avatar": a["avatar"],
            "lat": a["lat"],
            "lng": a["lng"],
            "allowNotifications": 1,
            "notificationsCount": unread_count(a["id"]),
            "country": a["country"],
            "city": a["city"],
            "appVersionCode": OPTS.version_code,
            "appInMaintenance": 1 if OPTS.maintenance else 0,
            "adMob": 1 if OPTS.admob else 0,
            "isItemToInstallExist": len(to_install(a["id"])) > 0,
        }],
    }


def item_page(rows, cursor, me):
    """rows newest first; cursor 0 = first page, otherwise the items with an id below it."""
    rows = [r for r in rows if not cursor or r["id"] < cursor][:PAGE]
    return {"itemId": rows[-1]["id"] if rows else cursor, "items": [feed_item(r, me) for r in rows]}


def user_page(rows, cursor, me):
    """rows in answer order; cursor 0 = first page, otherwise the users after that one."""
    ids = [a["id"] for a in rows]
    if cursor:
        rows = rows[ids.index(cursor) + 1:] if cursor in ids else []
    rows = rows[:PAGE]
    return {"userId": rows[-1]["id"] if rows else cursor, "users": [profile(a, me) for a in rows]}


def find_item(p):
    item = items.get(number(p, "itemId"))
    if not item:
        raise Bad("unknown item")
    return item


def category_id(p):
    cid = number(p, "categoryId")
    if not 1 <= cid <= len(CATEGORIES):
        raise Bad("bad field categoryId")
    return cid


# ---- endpoints: fn(me, p) -> answer without "error"; me is the account or None ----------------

def sign_up(me, p):
    username, password = text(p, "username"), text(p, "password")
    if not USERNAME_RE.match(username) or len(password) < 6:
        raise Bad("bad username or password")
    if any(a["username"].lower() == username.lower() for a in accounts.values()):
        raise Bad("username taken")
    now = int(time.time())
    a = {"id": len(accounts) + 1, "username": username, "password": password, "token": secrets.token_hex(16),
         "avatar": p.get("avatar", ""), "lat": 0.0, "lng": 0.0, "country": "", "city": "", "gcmRegId": "", "language": "",
         "lastAuthorize": now, "lastActive": now, "attempts": 0}
    accounts[a["id"]] = a
    return account_answer(a)


def authorize(me, p):
    if p.get("gcmRegId"):
        me["gcmRegId"] = p["gcmRegId"]
    me["language"] = p.get("language", "")
    me["lastAuthorize"] = int(time.time())
    return account_answer(me)


def get_settings(me, p):
    return {"categories": {"items": [
        {"id": n, "title": t, "itemsCount": sum(1 for i in items.values() if i["categoryId"] == n),
         "thumbnailUrl": ""} for n, t in enumerate(CATEGORIES, 1)]}}


def set_gcm_token(me, p):
    me["gcmRegId"] = text(p, "gcmRegId")
    return {}


def set_geo_location(me, p):
    me["lat"], me["lng"] = real(p, "lat"), real(p, "lng")
    me["country"], me["city"] = p.get("country", ""), p.get("city", "")
    return {}


def stream(me, p):
    answer = item_page(sorted(items.values(), key=lambda i: -i["id"]), number(p, "itemId", 0), me)
    answer["itemsToInstallCount"] = len(to_install(me["id"])) if me else 0
    return answer


def category(me, p):
    cid = category_id(p)
    rows = sorted((i for i in items.values() if i["categoryId"] == cid), key=lambda i: -i["id"])
    return dict(item_page(rows, number(p, "itemId", 0), me), categoryId=cid)


def items_to_install_list(me, p):
    rows = to_install(me["id"])
    return dict(item_page(rows, number(p, "itemId", 0), me), itemsToInstallCount=len(rows))


def item_get(me, p):
    item = find_item(p)
    return {"itemId": item["id"], "items": [feed_item(item, me)]}


def install(table):
    def handler(me, p):
        item = find_item(p)
        if item["owner"] == me["id"]:
            raise Bad("own item")
        table.add((me["id"], item["id"]))
        return {"itemId": item["id"], "fromUserInstalledItem": True}
    return handler


def set_attempts_count(me, p):
    me["attempts"] += 1
    return {"attemptsCount": me["attempts"]}


def send_notification(me, p):
    item = find_item(p)
    kind = number(p, "notifyType")
    if kind not in (3, 4):
        raise Bad("bad field notifyType")
    if item["owner"] == me["id"]:
        raise Bad("own item")
    n = {"id": len(notifications) + 1, "to": item["owner"], "type": kind, "itemId": item["id"],
         "fromUserId": me["id"], "created": int(time.time()), "read": False}
    notifications.append(n)
    return {"notificationId": n["id"]}


def notifications_get(me, p):
    mine = [n for n in reversed(notifications) if n["to"] == me["id"]]
    answer = {"notifications": [{
        "id": n["id"], "type": n["type"], "itemId": n["itemId"], "fromUserId": n["fromUserId"],
        "fromUserUsername": accounts[n["fromUserId"]]["username"],
        "fromUserAvatar": accounts[n["fromUserId"]]["avatar"],
        "timeAgo": time_ago(n["created"]), "createAt": n["created"],
        "itemTitle": items[n["itemId"]]["title"]} for n in mine]}
    for n in mine:
        n["read"] = True
    return answer


def check_package_name(me, p):
    name = text(p, "packageName")
    if any(i["packageUrl"] == name for i in items.values()):
        raise Bad("package already posted")
    return {}


def item_new(me, p):
    cid, package, title = category_id(p), text(p, "packageUrl"), text(p, "title")
    if not PACKAGE_RE.match(package):
        raise Bad("bad field packageUrl")
    if any(i["packageUrl"] == package for i in items.values()):
        raise Bad("package already posted")
    item = {"id": len(items) + 1, "owner": me["id"], "categoryId": cid, "packageUrl": package,
            "title": title, "logoUrl": p.get("logoUrl", "").strip(), "created": int(time.time())}
    items[item["id"]] = item
    return {"itemId": item["id"]}


def item_edit(me, p):
    item = find_item(p)
    if item["owner"] != me["id"]:
        raise Bad("not the owner")
    item["categoryId"], item["title"] = category_id(p), text(p, "title")
    item["logoUrl"] = p.get("logoUrl", "").strip()
    return {"itemId": item["id"]}


def popular(me, p):
    rows = sorted((a for a in accounts.values() if items_of(a["id"])),
                  key=lambda a: (-ratings_count(a["id"]), a["id"]))
    return user_page(rows, number(p, "userId", 0), me)


def search(me, p):
    query = text(p, "query")
    rows = sorted((a for a in accounts.values() if query.lower() in a["username"].lower()),
                  key=lambda a: -a["id"])
    return dict(user_page(rows, number(p, "userId", 0), me), itemsCount=len(rows), query=query)


def find_account(p, name):
    a = accounts.get(number(p, name))
    if not a:
        raise Bad("unknown account")
    return a


def profile_get(me, p):
    return profile(find_account(p, "profileId"), me)


def wall(me, p):
    owner = find_account(p, "profileId")
    return item_page(sorted(items_of(owner["id"]), key=lambda i: -i["id"]), number(p, "itemId", 0), me)


def rate(me, p):
    to = find_account(p, "toAccountId")
    if to["id"] == me["id"] or (me["id"], to["id"]) in ratings:
        raise Bad("cannot rate")
    ratings.add((me["id"], to["id"]))
    return {"ratingsCount": ratings_count(to["id"])}


def send_ticket(me, p):
    tickets.append({"accountId": me["id"], "subject": text(p, "subject"), "detail": text(p, "detail"),
                    "created": int(time.time())})
    return {"ticketId": len(tickets)}


# name -> (account check, handler). "token": accountId and accessToken must match an account;
# "viewer": accountId only, 0 = signed out; None: no account.
ROUTES = {
    "account.signUp": (None, sign_up),
    "account.authorize": ("token", authorize),
    "account.getSettings": ("viewer", get_settings),
    "account.setGcmToken": ("token", set_gcm_token),
    "account.setGeoLocation": ("token", set_geo_location),
    "stream.get": ("viewer", stream),
    "category.get": ("viewer", category),
    "items.itemsToInstall.get": ("token", items_to_install_list),
    "item.get": ("token", item_get),
    "items.itemsToInstall": ("token", install(installs)),
    "items.installBack": ("token", install(backs)),
    "account.setAttemptsCount": ("token", set_attempts_count),
    "account.sendNotification": ("token", send_notification),
    "notifications.get": ("token", notifications_get),
    "app.checkPackageName": (None, check_package_name),
    "items.new": ("token", item_new),
    "items.edit": ("token", item_edit),
    "popular.get": ("viewer", popular),
    "app.search": ("viewer", search),
    "profile.get": ("token", profile_get),
    "wall.get": ("token", wall),
    "account.rating": ("token", rate),
    "support.sendTicket": ("token", send_ticket),
}


def call(name, p):
    check, handler = ROUTES[name]
    try:
        me = None
        if check:
            uid = number(p, "accountId", 0)
            me = accounts.get(uid)
            if (uid or check == "token") and not me:
                raise Bad("unknown account")
            if check == "token" and p.get("accessToken") != me["token"]:
                raise Bad("bad access token")
            if me:
                me["lastActive"] = int(time.time())
        return dict(handler(me, p), error=False)
    except Bad as e:
        return {"error": True, "error_description": str(e)}


# ---- store pages -------------------------------------------------------------------------------

def png(seed, size=48):
    """A plain square PNG whose colour comes from seed."""
    rgb = zlib.crc32(seed.encode()).to_bytes(4, "big")[1:]
    raw = b"".join(b"\0" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def store_page(package):
    title = html.escape(STORE[package])
    icon = "https://play.google.com/icons/%s.png" % package
    return ('<!DOCTYPE html>\n<html><head><title>%s</title></head><body>\n<h1 itemprop="name">%s</h1>\n'
            '<img itemprop="image" src="%s" alt="%s">\n</body></html>\n' % (title, title, icon, title))


MAINTENANCE_PAGE = ("<!DOCTYPE html>\n<html><head><title>Maintenance</title></head><body>\n"
                    "<h1>The app is in maintenance</h1>\n<p>Please come back later.</p>\n</body></html>\n")


class Handler(BaseHTTPRequestHandler):
    timeout = 60

    def send(self, status, body, kind):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        p = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        m = re.match(r"^/api/([\w.]+)\.inc\.php$", path)
        if not m or m.group(1) not in ROUTES:
            return self.send(404, json.dumps({"error": True, "error_description": "no such endpoint"}),
                             "application/json")
        with LOCK:
            answer = call(m.group(1), p)
        self.send(200, json.dumps(answer), "application/json; charset=utf-8")

    def do_GET(self):
        url = urlsplit(self.path)
        package = parse_qs(url.query).get("id", [""])[0]
        icon = re.match(r"^/icons/(.+)\.png$", url.path)
        if url.path == "/api/app.inMaintenance.inc.php":
            self.send(200, MAINTENANCE_PAGE, "text/html; charset=utf-8")
        elif url.path == "/store/apps/details" and package in STORE:
            self.send(200, store_page(package), "text/html; charset=utf-8")
        elif icon and icon.group(1) in STORE:
            self.send(200, png(icon.group(1)), "image/png")
        else:
            self.send(404, "<!DOCTYPE html>\n<html><body><h1>Not Found</h1></body></html>\n", "text/html")


def load_store(path):
    """Catalogue lines: package<TAB>title; '#' starts a comment line."""
    for line in Path(path).read_text(encoding="utf-8").splitlines():
        if line.strip() and not line.startswith("#"):
            package, title = line.split("\t", 1)
            STORE[package.strip()] = title.strip()


def main():
    global OPTS
    here = Path(__file__).resolve().parent
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--cert", required=True, help="PEM certificate")
    ap.add_argument("--key", required=True, help="PEM private key")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--store", default=str(here / "store.tsv"), help="catalogue file")
    ap.add_argument("--version-code", type=int, default=1, help="appVersionCode answered")
    ap.add_argument("--maintenance", action="store_true", help="answer appInMaintenance 1")
    ap.add_argument("--admob", action="store_true", help="answer adMob 1")
    OPTS = ap.parse_args()
    load_store(OPTS.store)
    server = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(OPTS.cert, OPTS.key)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("backend stand-in on https://127.0.0.1:%d" % OPTS.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
