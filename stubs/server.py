#!/usr/bin/env python3
"""Stand-in for the app's web server: a small working replacement of its PHP scripts, for runs and tests.

Python 3 standard library only; data lives in an in-memory SQLite database and is lost on exit.
Start: python3 stubs/server.py PORT   (listens on 127.0.0.1:PORT)
Routes by script name (the last path segment), whatever the host or path prefix:
requete.php?do=..., post.php, post_tag_setting.php, deleteplace.php, deleteaccount.php, googlelogin.php,
googlesignup.php, getPlacesFriends.php, searchfriends.php, requestfriends.php, deletefriends.php, reco_place.php,
create_map.php, getMaps.php; it also answers the Places web service paths /maps/api/place/autocomplete/json and
/maps/api/place/details/json from stubs/places.json. Every answer is 200 with a body. The mails the server would
send (invitations, recommendations, new passwords) are written to its log (stderr).
Protocol: see the client code (requests built in src/main/java/myplaces/pack).
"""
import hashlib
import json
import os
import random
import sqlite3
import string
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ALL, NONE = "***all***", "***none***"

db = sqlite3.connect(":memory:", check_same_thread=False)
lock = threading.Lock()
db.executescript("""
CREATE TABLE users (usermail TEXT PRIMARY KEY COLLATE NOCASE, username TEXT, password TEXT, google_id TEXT);
CREATE TABLE places (_id INTEGER PRIMARY KEY AUTOINCREMENT, usermail TEXT COLLATE NOCASE, name TEXT, type TEXT,
  quality INTEGER, price INTEGER, longitude REAL, latitude REAL, comments TEXT, address TEXT, address_city TEXT,
  phone TEXT, timestamp TEXT);
CREATE TABLE tag_settings (usermail TEXT COLLATE NOCASE, tag TEXT COLLATE NOCASE, private INTEGER);
CREATE TABLE links (usermail TEXT COLLATE NOCASE, friendmail TEXT COLLATE NOCASE, accepted INTEGER DEFAULT 0);
CREATE TABLE recos (usermail TEXT COLLATE NOCASE, place_id INTEGER, name TEXT, city TEXT, type TEXT,
  recipient TEXT COLLATE NOCASE, date TEXT);
CREATE TABLE maps (mapid INTEGER PRIMARY KEY AUTOINCREMENT, usermail TEXT COLLATE NOCASE, name TEXT, description TEXT,
  nelat REAL, nelng REAL, swlat REAL, swlng REAL, friends INTEGER, tags TEXT);
""")

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"), encoding="utf-8") as f:
    PLACES = json.load(f)


def log(text):
    sys.stderr.write(text + "\n")
    sys.stderr.flush()


def send_mail(to, subject, text):
    log("MAIL to %s | %s | %s" % (to, subject, text))


def rows(sql, *args):
    return db.execute(sql, args).fetchall()


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def tags_of(type_text):
    """Tags of a place: its type split on ',', trimmed, lower-cased (as the client does)."""
    return [t.strip().lower() for t in (type_text or "").split(",") if t.strip()]


def username_of(mail):
    r = rows("SELECT username FROM users WHERE usermail=?", mail)
    return r[0][0] if r and r[0][0] else mail.split("@")[0]


def friends_of(mail):
    """Accepted friends of mail (either direction), in the order the links were made."""
    r = rows("SELECT friendmail FROM links WHERE usermail=? AND accepted=1 UNION ALL "
             "SELECT usermail FROM links WHERE friendmail=? AND accepted=1", mail, mail)
    seen, out = set(), []
    for (m,) in r:
        if m.lower() not in seen:
            seen.add(m.lower())
            out.append(m)
    return out


def private_tags(mail):
    return {t.lower() for (t,) in rows("SELECT tag FROM tag_settings WHERE usermail=? AND private=1", mail)}


def place_json(r):
    return {"_id": r[0], "usermail": r[1], "name": r[2], "type": r[3], "quality": r[4], "price": r[5],
            "longitude": r[6], "latitude": r[7], "comments": r[8] or "", "address": r[9] or "",
            "address_city": r[10] or "", "phone": r[11] or "", "timestamp": r[12] or ""}


def visible_places(owner):
    """The owner's places that carry no tag the owner marked private."""
    hidden = private_tags(owner)
    return [place_json(r) for r in rows("SELECT * FROM places WHERE usermail=? ORDER BY _id", owner)
            if not hidden.intersection(tags_of(r[3]))]


def friend_mails(body):
    return [str(f.get("friendmail", "")).strip() for f in body.get("friends", []) if isinstance(f, dict)]


# ---- requete.php ----

def requete(q, body):
    action = q.get("do") or body.get("do", "")
    mail = body.get("usermail", "")
    if action == "addUser":
        if rows("SELECT 1 FROM users WHERE usermail=?", mail) or not mail:
            return "0"
        db.execute("INSERT INTO users (usermail, username, password) VALUES (?,?,?)",
                   (mail, body.get("username", ""), body.get("password", "")))
        return "1"
    if action == "testUser":
        r = rows("SELECT usermail, username, password FROM users WHERE usermail=? AND password=?",
                 mail, body.get("password", ""))
        if not r:
            return "null"
        return [{"usermail": r[0][0], "username": r[0][1] or "", "password": r[0][2]}]
    if action == "numberPlaces":
        return str(rows("SELECT COUNT(*) FROM places WHERE usermail=?", mail)[0][0])
    if action == "getUserPlaces":
        return [place_json(r) for r in rows("SELECT * FROM places WHERE usermail=? ORDER BY _id", mail)]
    if action == "getUserTypes":
        return [{"type": t} for (t,) in rows("SELECT DISTINCT type FROM places WHERE usermail=? ORDER BY _id", mail)]
    if action == "changePassword":
        return str(db.execute("UPDATE users SET password=? WHERE usermail=?", (body.get("password", ""), mail)).rowcount)
    if action == "changeDisplayName":
        return str(db.execute("UPDATE users SET username=? WHERE usermail=?", (body.get("username", ""), mail)).rowcount)
    if action == "listFriends":
        user = q.get("username") or body.get("username", "")
        return [{"username": username_of(m), "usermail": m} for m in friends_of(user)]
    if action == "listPendingFriends":
        user = q.get("username") or body.get("username", "")
        return [{"friendmail": m} for (m,) in rows("SELECT friendmail FROM links WHERE usermail=? AND accepted=0", user)]
    if action == "forgotPassword":
        if not rows("SELECT 1 FROM users WHERE usermail=?", mail):
            return "false"
        new = "".join(random.choice(string.ascii_lowercase + string.digits) for _ in range(8))
        db.execute("UPDATE users SET password=? WHERE usermail=?", (md5(new), mail))
        send_mail(mail, "Your new password", "Your new password is: " + new)
        return "true"
    return "0"


# ---- the other scripts ----

def post(q, body):
    count = 0
    for p in body.get("mydata", []) if isinstance(body.get("mydata"), list) else []:
        mail, name = p.get("usermail", ""), p.get("name", "")
        lng, lat = float(p.get("longitude", 0)), float(p.get("latitude", 0))
        if rows("SELECT 1 FROM places WHERE usermail=? AND name=? AND abs(longitude-?)<1e-6 AND abs(latitude-?)<1e-6",
                mail, name, lng, lat):
            continue
        db.execute("INSERT INTO places (usermail,name,type,quality,price,longitude,latitude,comments,address,"
                   "address_city,phone,timestamp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                   (mail, name, p.get("type", ""), int(float(p.get("quality", 0))), int(float(p.get("price", 0))),
                    lng, lat, p.get("comments", ""), p.get("address", ""), p.get("address_city", ""), "", now()))
        count += 1
    return str(count)


def post_tag_setting(q, body):
    mail = body.get("usermail", "")
    db.execute("DELETE FROM tag_settings WHERE usermail=?", (mail,))
    tags = [t for t in body.get("tags", []) if isinstance(t, dict)]
    for t in tags:
        db.execute("INSERT INTO tag_settings VALUES (?,?,?)",
                   (mail, str(t.get("tag", "")).strip(), 1 if int(t.get("private", 0)) else 0))
    return str(len(tags))


def deleteplace(q, body):
    count = 0
    for p in body.get("mydata", []) if isinstance(body.get("mydata"), list) else []:
        count += db.execute("DELETE FROM places WHERE usermail=? AND name=? AND abs(longitude-?)<1e-6 "
                            "AND abs(latitude-?)<1e-6", (p.get("usermail", ""), p.get("name", ""),
                                                          float(p.get("longitude", 0)), float(p.get("latitude", 0)))).rowcount
    return str(count)


def deleteaccount(q, body):
    mail = q.get("usermail", "")
    for sql in ("DELETE FROM places WHERE usermail=?", "DELETE FROM tag_settings WHERE usermail=?",
                "DELETE FROM links WHERE usermail=?1 OR friendmail=?1", "DELETE FROM recos WHERE usermail=?",
                "DELETE FROM maps WHERE usermail=?"):
        db.execute(sql, (mail,))
    return str(db.execute("DELETE FROM users WHERE usermail=?", (mail,)).rowcount)


def googlelogin(q, body):
    mail = body.get("usermail", "")
    r = rows("SELECT usermail, username FROM users WHERE usermail=?", mail)
    if not r:
        return {"status": "user not found", "data": []}
    db.execute("UPDATE users SET google_id=? WHERE usermail=? AND google_id IS NULL", (str(body.get("id", "")), mail))
    return {"status": "user found", "data": [{"usermail": r[0][0], "username": r[0][1] or ""}]}


def googlesignup(q, body):
    mail = body.get("usermail", "")
    if not mail or rows("SELECT 1 FROM users WHERE usermail=?", mail):
        return "user not added"
    db.execute("INSERT INTO users (usermail, username, google_id) VALUES (?,?,?)",
               (mail, body.get("username", ""), str(body.get("id", ""))))
    return "1"


def get_places_friends(q, body):
    mail = body.get("usermail", "")
    friends = friends_of(mail) if mail else []
    wanted = [str(f) for f in body.get("friends", [])]
    if ALL in wanted:
        selected = friends
    else:
        low = {w.lower() for w in wanted}
        selected = [f for f in friends if f.lower() in low]
    tags = [str(t).strip().lower() for t in body.get("tags", [ALL])]
    cities = [str(c).strip().lower() for c in body.get("cities", [ALL])]
    quality = {int(x) for x in body.get("quality", [1, 2, 3, 4, 5])}
    price = {int(x) for x in body.get("price", [1, 2, 3, 4, 5])}
    places, tag_list, city_list, counts = [], [], [], []
    for f in friends:
        visible = visible_places(f)
        counts.append({"usermail": f, "count": len(visible)})
        if f not in selected:
            continue
        for p in visible:
            for t in tags_of(p["type"]):
                if t not in tag_list:
                    tag_list.append(t)
            if p["address_city"].strip() and p["address_city"].strip().lower() not in [c.lower() for c in city_list]:
                city_list.append(p["address_city"].strip())
            if (p["quality"] in quality and p["price"] in price
                    and (ALL in cities or p["address_city"].strip().lower() in cities)
                    and (ALL in tags or all(t in tags_of(p["type"]) for t in tags))):
                places.append(p)
    return {"places": places, "tags": [{"tag": t} for t in tag_list],
            "friends": counts, "allfriends": [{"usermail": f, "username": username_of(f)} for f in friends],
            "cities": [{"address_city": c} for c in city_list]}


def searchfriends(q, body):
    mail = q.get("usermail", "")
    found, not_found = [], []
    for key in sorted(body, key=lambda k: int(k[5:]) if k[5:].isdigit() else 0):
        addr = str(body[key]).strip()
        if not addr or addr.lower() == mail.lower() or addr in found or addr in not_found:
            continue
        if rows("SELECT 1 FROM links WHERE (usermail=?1 AND friendmail=?2) OR (usermail=?2 AND friendmail=?1 AND accepted=1)",
                mail, addr):
            continue  # already a friend, or already asked by this user
        (found if rows("SELECT 1 FROM users WHERE usermail=?", addr) else not_found).append(addr)
    return {"found": found, "not found": not_found, "query": body}


def requestfriends(q, body):
    mail = q.get("user", "")
    count = 0
    for friend in friend_mails(body):
        if not friend or friend.lower() == mail.lower():
            continue
        if db.execute("UPDATE links SET accepted=1 WHERE usermail=? AND friendmail=?", (friend, mail)).rowcount:
            count += 1  # the other one had asked: both are friends now
        elif not rows("SELECT 1 FROM links WHERE usermail=? AND friendmail=?", mail, friend):
            db.execute("INSERT INTO links (usermail, friendmail) VALUES (?,?)", (mail, friend))
            count += 1
            if not rows("SELECT 1 FROM users WHERE usermail=?", friend):
                send_mail(friend, "Invitation", "%s invites you to share your places." % mail)
    return str(count)


def deletefriends(q, body):
    mail = body.get("usermail", "")
    count = 0
    for friend in friend_mails(body):
        count += db.execute("DELETE FROM links WHERE (usermail=?1 AND friendmail=?2) OR (usermail=?2 AND friendmail=?1)",
                            (mail, friend)).rowcount
    return str(count)


def reco_place(q, body):
    mail = body.get("usermail", "")
    recipients = [str(m).strip() for m in body.get("friends", []) if str(m).strip()]
    if not mail or not recipients:
        return "false"
    for to in recipients:
        db.execute("INSERT INTO recos VALUES (?,?,?,?,?,?,?)", (mail, body.get("id"), body.get("name", ""),
                                                               body.get("city", ""), body.get("type", ""), to, now()))
        send_mail(to, "A place for you", "%s recommends %s (%s, %s)." % (username_of(mail), body.get("name", ""),
                                                                        body.get("type", ""), body.get("city", "")))
    return "true"


def create_map(q, body):
    mail = body.get("usermail", "")
    tags = [str(t.get("tag", "")).strip().lower() for t in body.get("tags", []) if isinstance(t, dict)]
    cur = db.execute("INSERT INTO maps (usermail,name,description,nelat,nelng,swlat,swlng,friends,tags) "
                     "VALUES (?,?,?,?,?,?,?,?,?)",
                     (mail, body.get("name", ""), body.get("description", ""), float(body["nelat"]),
                      float(body["nelng"]), float(body["swlat"]), float(body["swlng"]),
                      1 if body.get("friends") is True else 0, json.dumps(tags)))
    friends = friends_of(mail) if body.get("friends") is True else []
    return {"mapid": str(cur.lastrowid), "friends": [{"usermail": f} for f in friends] if friends else "none"}


def get_maps(q, body):
    out = []
    for (mapid, owner, name, desc, nelat, nelng, swlat, swlng, with_friends, tags) in rows(
            "SELECT * FROM maps WHERE usermail=? ORDER BY mapid", body.get("usermail", "")):
        tags = json.loads(tags)
        contributors, number = set(), 0
        for who in [owner] + (friends_of(owner) if with_friends else []):
            for p in visible_places(who):
                if (swlat <= p["latitude"] <= nelat and swlng <= p["longitude"] <= nelng
                        and (not tags or set(tags).intersection(tags_of(p["type"])))):
                    number += 1
                    contributors.add(who.lower())
        out.append({"map": {"name": name, "description": desc, "places_number": str(number),
                            "contributors": str(len(contributors))}})
    return out


# ---- Places web service ----

def autocomplete(q, body):
    text = q.get("input", "").strip().lower()
    preds = [{"description": p["description"], "reference": p["reference"]} for p in PLACES
             if text and any(w.startswith(text) for w in [p["description"].lower()] + p["description"].lower().split())]
    return {"predictions": preds, "status": "OK" if preds else "ZERO_RESULTS"}


def details(q, body):
    for p in PLACES:
        if p["reference"] == q.get("reference"):
            return {"result": {"name": p["name"], "geometry": {"viewport": p["viewport"]}}, "status": "OK"}
    return {"status": "NOT_FOUND"}


ROUTES = {"requete.php": requete, "post.php": post, "post_tag_setting.php": post_tag_setting,
          "deleteplace.php": deleteplace, "deleteaccount.php": deleteaccount, "googlelogin.php": googlelogin,
          "googlesignup.php": googlesignup, "getPlacesFriends.php": get_places_friends,
          "searchfriends.php": searchfriends, "requestfriends.php": requestfriends, "deletefriends.php": deletefriends,
          "reco_place.php": reco_place, "create_map.php": create_map, "getMaps.php": get_maps}


def parse_query(text):
    q = {}
    for part in text.split("&"):
        if part:
            k, _, v = part.partition("=")
            q[unquote(k)] = unquote(v)  # '+' stays '+': the client sends e-mails unencoded
    return q


def parse_body(raw):
    try:
        text = raw.decode("utf-8")
    except UnicodeDecodeError:
        text = raw.decode("latin-1")  # HttpClient's StringEntity sends ISO-8859-1
    try:
        body = json.loads(text) if text.strip() else {}
    except ValueError:
        body = parse_query(text.strip()) if "=" in text else {}
    return body if isinstance(body, dict) else {}


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 128  # many requests at once (the default backlog of 5 resets connections)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def answer(self):
        parts = urlsplit(self.path)
        q = parse_query(parts.query)
        length = int(self.headers.get("Content-Length") or 0)
        body = parse_body(self.rfile.read(length)) if length else {}
        path = parts.path.rstrip("/")
        script = path.rsplit("/", 1)[-1]
        if path.endswith("/place/autocomplete/json"):
            handler = autocomplete
        elif path.endswith("/place/details/json"):
            handler = details
        else:
            handler = ROUTES.get(script)
        try:
            if handler is None:
                result = "unknown script " + script
            else:
                with lock, db:
                    result = handler(q, body)
        except Exception:
            log(traceback.format_exc())
            result = "error"
        data = (result if isinstance(result, str) else json.dumps(result)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ("text/plain" if isinstance(result, str) else "application/json")
                         + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_SERVER_VERBOSE"):
            log("%s %s" % (self.address_string(), fmt % args))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
    server = Server(("127.0.0.1", port), Handler)
    log("server stand-in listening on 127.0.0.1:%d" % port)
    server.serve_forever()
