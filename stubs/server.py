#!/usr/bin/env python3
"""Local stand-in for the two servers the scanner app calls through Api/ScannerApi.kt.

* The organization registry, under /registry (the app's registry base URL is
  http://localhost:<port>/registry).
* An organization's back-office REST API, in two environments that each hold their own data:
  production under /prod (the organizations' atmsApiUrl) and training under /train (their
  atmsApiTrainUrl).

This is a stand-in for local runs, not the real services. The data comes from stubs/seed.json.
All state is kept in memory and is reset at every restart.

Start it with:  python3 stubs/server.py [port]      (the default port is 8089)
"""

import base64
import binascii
import datetime
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATE_FORMAT = "%Y-%m-%dT%H:%M:%S"
EMPTY_DATE = "0001-01-01T00:00:00"
SEED_PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")

SCAN_TYPES = {"ticket": "Single Ticket", "group": "Group Ticket", "prepaid": "Prepaid Ticket",
              "member": "ATMS+ Member", "pass": "Pass", "merchandise": "Merchandise",
              "voucher": "Voucher"}
NOUNS = {"ticket": "Ticket", "prepaid": "Prepaid ticket", "member": "Membership", "pass": "Pass",
         "merchandise": "Merchandise", "voucher": "Voucher"}
SCAN_ITEM_KEYS = [
    "scanPrefix", "scannedValue", "scanType", "scanDescription", "ticketStatus", "ticketValid",
    "ticketSection", "ticketRow", "ticketSeat", "saleKey", "saleDetailKey", "itemKey",
    "itemDescription", "itemType", "scheduleDetailKey", "eventStartDate", "eventEndDate", "seats",
    "seatsSold", "totalTicketsScanned", "facilityKey", "facilityDescription", "rate", "category",
    "cancelledDate", "redeemedDate", "refundedDate", "isValid", "validationText",
    "expressItemPrices", "membershipTermKey", "scanProcessed", "forceRedemption", "contactKey",
    "alert", "terminalKey", "shiftKey", "username"]

LOCK = threading.Lock()      # one request at a time touches the state
BASE_URL = ""                # http://localhost:<port>, set at start
ORGANIZATIONS = []
ENVIRONMENTS = {}


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def now():
    return datetime.datetime.now().replace(microsecond=0)


def fmt(moment):
    return moment.strftime(DATE_FORMAT) if moment else EMPTY_DATE


def show(moment):
    return moment.strftime("%b %d %Y %H:%M")


def parse_date(text, name):
    try:
        return datetime.datetime.strptime(text[:19], DATE_FORMAT)
    except ValueError:
        raise HttpError(400, f"{name} must be yyyy-MM-ddTHH:mm:ss")


def split_value(value):
    """'PS550001' -> ('PS', '550001'): leading non-digits are the prefix."""
    match = re.match(r"(\D*)(.*)", value)
    return match.group(1), match.group(2)


# ---------------------------------------------------------------------------------------------
# State
# ---------------------------------------------------------------------------------------------

class Environment:
    """One back office (prod or train) and its data."""

    def __init__(self, name, data, template, start):
        today = start.replace(hour=0, minute=0, second=0)

        def day(offset):
            return None if offset is None else today + datetime.timedelta(days=offset)

        def state(record):
            """Adds the state timestamps and redemption count for a seeded record."""
            record.setdefault("state", "valid")
            record["redeemed"] = start - datetime.timedelta(hours=1) if record["state"] == "redeemed" else None
            record["cancelled"] = start - datetime.timedelta(days=1) if record["state"] == "cancelled" else None
            record["count"] = 1 if record["state"] == "redeemed" else 0
            return record

        self.name = name
        self.users = {u["username"]: u["password"] for u in data["users"]}
        self.tokens = {}                  # access token -> organizationId
        self.logs = []
        self.scans = {}                   # upper-case scan value -> (kind, record)

        self.terminals, self.express = [], {}
        for terminal in data["terminals"]:
            terminal = dict(terminal)
            settings = terminal.pop("express", {})
            self.terminals.append(terminal)
            self.express[terminal["terminalId"]] = {**template, **settings, "terminalId": terminal["terminalId"]}
        self.template_keys = list(template)

        self.facilities = {f["facilityId"]: f for f in data["facilities"]}
        self.item_types = {t["itemTypeId"]: t for t in data["itemTypes"]}
        self.items = {i["itemId"]: i for i in data["items"]}
        self.schedules = {}
        for schedule in data["schedules"]:
            hour, minute = (int(part) for part in schedule["time"].split(":"))
            begin = day(schedule["day"]).replace(hour=hour, minute=minute)
            self.schedules[schedule["atmsScheduleKey"]] = {
                **schedule, "start": begin, "end": begin + datetime.timedelta(minutes=schedule["minutes"])}

        self.contacts = {}
        for contact in data["contacts"]:
            self.contacts[contact["contactId"]] = {**contact, "displayName": f"{contact['firstName']} {contact['lastName']}"}
        self.pictures = {int(key): {"picture": value, "dateTimeStamp": start, "user": "seed"}
                         for key, value in data.get("pictures", {}).items()}

        self.sales, self.tickets = {}, []
        seeded = list(data["sales"])
        for rule in data.get("generatedSales", []):
            seeded += generate_sales(rule)
        for sale in seeded:
            record = {"saleKey": sale["saleKey"], "contactId": sale["contactId"], "saleDate": day(sale["saleDay"]),
                      "terminalKey": sale["terminalKey"], "saleComment": sale["saleComment"], "tickets": []}
            for ticket in sale["tickets"]:
                ticket = state({**ticket, "seats": ticket.get("seats", 1), "saleKey": sale["saleKey"]})
                record["tickets"].append(ticket)
                self.tickets.append(ticket)
                self.add_scan(ticket["ticketPrefix"] + str(ticket["ticketKey"]), "ticket", ticket)
            self.sales[record["saleKey"]] = record

        self.member_prices = data["memberPrices"]
        self.memberships = []
        for membership in data["memberships"]:
            record = {**membership, "memberSince": day(membership["memberSinceDay"]),
                      "effective": day(membership["effectiveDay"]), "expires": day(membership.get("expiresDay")),
                      "count": 0, "cancelled": None}
            self.memberships.append(record)
            self.add_scan(record["scanLookup"] + record["membershipCardNumber"], "member", record)
        self.prepaid = [state(dict(p)) for p in data["prepaidTickets"]]
        for record in self.prepaid:
            self.add_scan(record["barcode"], "prepaid", record)
        for record in data["passes"]:
            record = {**record, "expires": day(record.get("expiresDay")), "count": 0, "cancelled": None}
            self.add_scan(record["barcode"], "pass", record)
        self.merchandise = [state(dict(m)) for m in data["merchandise"]]
        for record in self.merchandise:
            self.add_scan(record["barcode"], "merchandise", record)
        for record in data["vouchers"]:
            record = state({**record, "expires": day(record.get("expiresDay"))})
            self.add_scan(record["barcode"], "voucher", record)

    def add_scan(self, value, kind, record):
        if value.upper() in self.scans:
            raise ValueError(f"seed: scan value {value} is used twice in {self.name}")
        self.scans[value.upper()] = (kind, record)

    def counts(self, schedule_key):
        """(seats sold, seats scanned) on a schedule."""
        tickets = [t for t in self.tickets if t["scheduleKey"] == schedule_key]
        sold = sum(t["seats"] for t in tickets if t["state"] != "cancelled")
        scanned = sum(t["seats"] for t in tickets if t["state"] == "redeemed")
        return sold, scanned


def generate_sales(rule):
    """Sales for one schedule: sale i holds i % 3 + 1 tickets, every redeemedEvery-th sale is redeemed."""
    sales, ticket_key, seat = [], rule["firstTicketKey"], 0
    for i in range(rule["count"]):
        tickets = []
        for j in range(i % 3 + 1):
            rate, category, price = rule["rates"][(i + j) % len(rule["rates"])]
            tickets.append({"ticketKey": ticket_key, "ticketPrefix": rule["ticketPrefix"],
                            "scheduleKey": rule["scheduleKey"], "rate": rate, "category": category,
                            "price": price, "section": rule["section"],
                            "row": str(seat // rule["seatsPerRow"] + 1), "seat": str(seat % rule["seatsPerRow"] + 1),
                            "state": "redeemed" if (i + 1) % rule["redeemedEvery"] == 0 else "valid"})
            ticket_key += 1
            seat += 1
        sales.append({"saleKey": rule["firstSaleKey"] + i, "contactId": rule["contactIds"][i % len(rule["contactIds"])],
                      "saleDay": rule["saleDay"], "terminalKey": rule["terminalKey"], "saleComment": "",
                      "tickets": tickets})
    return sales


def load(port):
    global BASE_URL, ORGANIZATIONS, ENVIRONMENTS
    with open(SEED_PATH, encoding="utf-8") as seed_file:
        seed = json.load(seed_file)
    BASE_URL = f"http://localhost:{port}"
    start = now()
    ORGANIZATIONS = []
    for organization in seed["organizations"]:
        organization = dict(organization)
        for key in ("atmsApiUrl", "atmsApiTrainUrl"):
            organization[key] = organization[key].replace("{base}", BASE_URL)
        ORGANIZATIONS.append(organization)
    ENVIRONMENTS = {name: Environment(name, data, seed["expressTemplate"], start)
                    for name, data in seed["environments"].items()}


# ---------------------------------------------------------------------------------------------
# JSON shapes (keys are the app's model property names)
# ---------------------------------------------------------------------------------------------

def organization_json(o):
    keys = ["organizationId", "organizationName", "pin", "atmsApiTrainUrl", "atmsApiUrl",
            "atmsUsername", "atmsPassword", "apiKey", "apiSecret"]
    return {key: o[key] for key in keys}


def contact_json(c):
    return {"contactId": c["contactId"], "contactIndividualKey": c["contactId"], "contactType": "Individual",
            "firstName": c["firstName"], "lastName": c["lastName"], "displayName": c["displayName"],
            "email": c["email"], "phone": c["phone"], "line1": c["line1"], "line2": c["line2"],
            "city": c["city"], "province": c["province"], "country": c["country"],
            "postalZipCode": c["postalZipCode"]}


def schedule_json(env, s):
    sold, _ = env.counts(s["atmsScheduleKey"])
    return {"atmsScheduleKey": s["atmsScheduleKey"], "atmsScheduleDetailKey": s["atmsScheduleDetailKey"],
            "seatsSold": sold, "scheduleStartDate": fmt(s["start"]), "scheduleEndDate": fmt(s["end"])}


def ticket_json(env, t):
    schedule = env.schedules[t["scheduleKey"]]
    item = env.items[schedule["itemId"]]
    facility = env.facilities[schedule["facilityId"]]
    sold, scanned = env.counts(t["scheduleKey"])
    ok, text, _ = check("ticket", t, False)
    status = t["state"].capitalize()
    return {"ticketKey": t["ticketKey"], "saleKey": t["saleKey"], "saleDetailKey": t["ticketKey"],
            "itemKey": item["itemId"], "itemDescription": item["description"], "itemShort": item["description"],
            "itemType": env.item_types[item["itemTypeId"]]["description"], "scheduleKey": t["scheduleKey"],
            "scheduleDate": fmt(schedule["start"]), "facilityKey": facility["facilityId"],
            "facilityDescription": facility["description"], "facilityShort": facility["shortDescription"],
            "ticketText": f"{item['description']} - {t['rate']} {t['category']}", "rate": t["rate"],
            "category": t["category"], "cancelled": fmt(t["cancelled"]), "redeemed": fmt(t["redeemed"]),
            "refunded": EMPTY_DATE, "isValid": ok, "validationText": text, "redeemedCount": t["count"],
            "ticketDetailKey": t["ticketKey"], "scheduleDetailKey": schedule["atmsScheduleDetailKey"],
            "seats": t["seats"], "seatsSold": sold, "totalTicketsScanned": scanned,
            "scheduleEndDate": fmt(schedule["end"]), "ticketStatus": status,
            "ticketDisplay": f"{t['ticketPrefix']}{t['ticketKey']}", "ticketSection": t["section"],
            "ticketRow": t["row"], "ticketSeat": t["seat"], "ticketPrefix": t["ticketPrefix"],
            "active": t["state"] != "cancelled", "cancelable": t["state"] == "valid"}


def sale_json(env, s):
    tickets = [ticket_json(env, t) for t in s["tickets"]]
    amount = sum(t["price"] for t in s["tickets"])
    amount += sum(m["price"] for m in env.merchandise if m["saleKey"] == s["saleKey"])
    starts = [env.schedules[t["scheduleKey"]]["start"] for t in s["tickets"]]
    c = env.contacts[s["contactId"]]
    booking = {"bookingId": s["saleKey"], "bookingContactKey": c["contactId"], "bookingContactType": "Individual",
               "contactIndividualKey": c["contactId"], "contactOrganizationKey": 0,
               "displayName": c["displayName"], "firstName": c["firstName"], "lastName": c["lastName"],
               "email": c["email"], "phone": c["phone"]}
    return {"saleKey": str(s["saleKey"]), "saleAmount": f"{amount:.2f}", "saleDate": fmt(s["saleDate"]),
            "saleComment": s["saleComment"], "active": any(t["state"] != "cancelled" for t in s["tickets"]),
            "terminalKey": s["terminalKey"], "ticketCount": len(tickets),
            "eventDate": fmt(min(starts) if starts else None), "tickets": tickets, "booking": booking}


def membership_json(m):
    return {"membershipId": m["membershipId"], "membershipNumber": m["membershipNumber"],
            "membershipCardNumber": m["membershipCardNumber"], "membershipType": m["membershipType"],
            "memberSince": fmt(m["memberSince"]), "effectiveDate": fmt(m["effective"]),
            "expirationDate": fmt(m["expires"]), "scanLookup": m["scanLookup"]}


def picture_json(contact_key, stored):
    return {"contactKey": contact_key, "picture": stored["picture"] if stored else None,
            "dateTimeStamp": fmt(stored["dateTimeStamp"]) if stored else None,
            "user": stored["user"] if stored else None}


# ---------------------------------------------------------------------------------------------
# Scans
# ---------------------------------------------------------------------------------------------

def check(kind, record, check_out):
    """(isValid, validationText, reason) for scanning this record now; reason is None when valid."""
    noun = NOUNS[kind]
    if record.get("cancelled"):
        return False, f"{noun} cancelled on {show(record['cancelled'])}", "cancelled"
    expires = record.get("expires")
    if expires and expires.date() < now().date():
        return False, f"{noun} expired on {expires:%b %d %Y}", "expired"
    if kind == "member":
        until = f"valid until {expires:%b %d %Y}" if expires else "never expires"
        return True, f"{record['membershipType']} member since {record['memberSince']:%b %d %Y}, {until}", None
    if kind == "pass":
        until = f"valid until {expires:%b %d %Y}" if expires else "never expires"
        return True, f"{record['description']}, {until}", None
    if check_out and kind == "ticket":
        if record["state"] == "redeemed":
            return True, "Ticket can be checked out", None
        return False, "Ticket is not checked in", "not-in"
    if record["state"] == "redeemed":
        return False, f"{noun} already redeemed on {show(record['redeemed'])}", "redeemed"
    if kind == "ticket" and record["seats"] > 1:
        return True, f"Valid group ticket for {record['seats']} guests", None
    return True, f"Valid {noun.lower()}", None


def scan_item(env, kind, record, value, context, valid, text, prices=None):
    """The ScanItem for a scan value; kind None means the value is unknown."""
    item = dict.fromkeys(SCAN_ITEM_KEYS)
    item.update(context)
    item.update({"isValid": valid, "validationText": text, "scanProcessed": False, "forceRedemption": False,
                 "expressItemPrices": [], "eventStartDate": EMPTY_DATE, "eventEndDate": EMPTY_DATE,
                 "cancelledDate": EMPTY_DATE, "redeemedDate": EMPTY_DATE, "refundedDate": EMPTY_DATE})
    item["scanPrefix"], item["scannedValue"] = split_value(value)
    if kind is None:
        item["scanType"] = "Unknown"
        return item
    item["scanType"] = SCAN_TYPES["group" if kind == "ticket" and record["seats"] > 1 else kind]
    item["scanDescription"] = text
    if kind == "ticket":
        t = ticket_json(env, record)
        sale = env.sales[record["saleKey"]]
        schedule = env.schedules[record["scheduleKey"]]
        item.update({"scanPrefix": record["ticketPrefix"], "scannedValue": str(record["ticketKey"]),
                     "ticketStatus": t["ticketStatus"], "ticketValid": valid, "ticketSection": t["ticketSection"],
                     "ticketRow": t["ticketRow"], "ticketSeat": t["ticketSeat"], "saleKey": record["saleKey"],
                     "saleDetailKey": t["saleDetailKey"], "itemKey": t["itemKey"],
                     "itemDescription": t["itemDescription"], "itemType": t["itemType"],
                     "scheduleDetailKey": t["scheduleDetailKey"], "eventStartDate": fmt(schedule["start"]),
                     "eventEndDate": fmt(schedule["end"]), "seats": t["seats"], "seatsSold": t["seatsSold"],
                     "totalTicketsScanned": t["totalTicketsScanned"], "facilityKey": t["facilityKey"],
                     "facilityDescription": t["facilityDescription"], "rate": t["rate"], "category": t["category"],
                     "cancelledDate": t["cancelled"], "redeemedDate": t["redeemed"],
                     "contactKey": sale["contactId"], "alert": record.get("alert")})
    elif kind == "member":
        item.update({"scanPrefix": record["scanLookup"], "scannedValue": record["membershipCardNumber"],
                     "itemDescription": record["membershipType"], "membershipTermKey": record["membershipId"],
                     "contactKey": record["contactId"], "alert": record.get("alert"), "seats": 1, "seatsSold": 1,
                     "totalTicketsScanned": record["count"],
                     "expressItemPrices": prices if prices is not None
                     else [{**p, "quantityRequest": 0} for p in env.member_prices]})
    else:
        item.update({"rate": record["rate"], "category": record["category"], "seats": 1, "seatsSold": 1,
                     "totalTicketsScanned": record["count"], "redeemedDate": fmt(record.get("redeemed"))})
        if kind == "prepaid":
            item.update({"itemKey": record["itemId"], "itemDescription": record["prepaidTicketDescription"],
                         "contactKey": record["contactId"]})
        elif kind == "merchandise":
            item.update({"itemKey": record["itemId"], "itemDescription": env.items[record["itemId"]]["description"],
                         "saleKey": record["saleKey"], "contactKey": env.sales[record["saleKey"]]["contactId"]})
        elif kind == "pass":
            item.update({"itemDescription": record["description"], "contactKey": record["contactId"]})
        elif kind == "voucher":
            item.update({"itemDescription": record["description"]})
    return item


def validate_scan(env, value, context, check_out):
    found = env.scans.get(value.upper())
    if not found:
        return scan_item(env, None, None, value, context, False, "Unknown Scan Type")
    kind, record = found
    valid, text, _ = check(kind, record, check_out)
    return scan_item(env, kind, record, value, context, valid, text)


def requested_prices(env, body):
    """The member prices with the quantities the app asked for."""
    asked = {}
    for price in body.get("expressItemPrices") or []:
        if not isinstance(price, dict):
            raise HttpError(400, "expressItemPrices must hold objects")
        quantity = price.get("quantityRequest") or 0
        if isinstance(quantity, bool) or not isinstance(quantity, int) or quantity < 0:
            raise HttpError(400, "quantityRequest must be a whole number of at least 0")
        asked[price.get("pricingPriceID")] = quantity
    return [{**p, "quantityRequest": asked.get(p["pricingPriceID"], 0)} for p in env.member_prices]


def process_scan(env, body, check_out):
    started = now()
    value = (body.get("scanPrefix") or "") + (body.get("scannedValue") or "")
    context = {"terminalKey": body.get("terminalKey"), "shiftKey": body.get("shiftKey"),
               "username": body.get("username")}
    force = body.get("forceRedemption") is True
    found = env.scans.get(value.upper())
    if not found:
        item = scan_item(env, None, None, value, context, False, "Unknown Scan Type")
    else:
        kind, record = found
        valid, text, reason = check(kind, record, check_out)
        processed, prices = False, None
        if kind == "member":
            prices = requested_prices(env, body)
            total = sum(p["quantityRequest"] for p in prices)
            if valid and total == 0:
                text = "Choose at least one admission to process"
            elif valid:
                record["count"] += total
                processed = True
        elif kind == "pass":
            if valid:
                record["count"] += 1
                processed, text = True, f"Pass admitted (use {record['count']})"
        elif check_out and kind == "ticket":
            if valid:
                record["state"], record["redeemed"] = "valid", None
                processed, text = True, "Ticket checked out"
        elif valid or (force and reason == "redeemed"):
            previous = record["redeemed"]
            record["state"], record["redeemed"] = "redeemed", now()
            record["count"] += 1
            processed = True
            if kind == "ticket" and record["seats"] > 1:
                text = f"Group ticket redeemed for {record['seats']} guests"
            else:
                text = f"{NOUNS[kind]} redeemed"
            if not valid:
                text += f" (forced; it was already redeemed on {show(previous)})"
        item = scan_item(env, kind, record, value, context, processed, text, prices)
    item["scanProcessed"] = item["isValid"]
    item["forceRedemption"] = force
    log_scan(env, value, item, started, context)
    return item


def log_scan(env, value, item, started, context):
    env.logs.append({"scanValue": value, "scanType": item["scanType"], "result": item["validationText"],
                     "startTime": fmt(started), "endTime": fmt(now()), "user": context["username"] or ""})


# ---------------------------------------------------------------------------------------------
# Requests
# ---------------------------------------------------------------------------------------------

class Request:
    def __init__(self, method, env, groups, query, headers, raw):
        self.method, self.env, self.groups = method, env, groups
        self.query, self.headers, self.raw = query, headers, raw

    def json(self):
        try:
            body = json.loads(self.raw.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError):
            raise HttpError(400, "The body must be JSON")
        if not isinstance(body, dict):
            raise HttpError(400, "The body must be a JSON object")
        return body

    def text(self, name, required=True):
        value = self.query.get(name)
        if value is None and required:
            raise HttpError(400, f"Missing query parameter {name}")
        return value

    def int(self, name, default=None):
        value = self.query.get(name)
        if value is None:
            if default is None:
                raise HttpError(400, f"Missing query parameter {name}")
            return default
        try:
            return int(value)
        except ValueError:
            raise HttpError(400, f"{name} must be a whole number")

    def bool(self, name):
        value = self.query.get(name, "false").lower()
        if value not in ("true", "false"):
            raise HttpError(400, f"{name} must be true or false")
        return value == "true"

    def key(self, index=0):
        return int(self.groups[index])


def find(items, message):
    if items is None:
        raise HttpError(404, message)
    return items


# Registry

def registry_authenticate(req):
    body = req.json()
    for o in ORGANIZATIONS:
        if o["login"]["username"] == body.get("username") and o["login"]["password"] == body.get("password"):
            return 200, organization_json(o)
    raise HttpError(401, "Wrong username or password")


def registry_by_token(req):
    token = req.text("token")
    for o in ORGANIZATIONS:
        if o["accessCode"] == token:
            return 200, organization_json(o)
    raise HttpError(404, "Unknown access code")


def registry_by_id(req):
    o = find(next((o for o in ORGANIZATIONS if o["organizationId"] == req.key()), None), "No such organization")
    if req.headers.get("X-Api-Key") != o["apiKey"] or req.headers.get("X-Api-Secret") != o["apiSecret"]:
        raise HttpError(401, "Wrong API key or secret")
    return 200, organization_json(o)


# Back office: credentials and terminals

def issue_token(req):
    form = {k: v[-1] for k, v in parse_qs(req.raw.decode("utf-8", "replace"), keep_blank_values=True).items()}
    if form.get("grant_type") != "password":
        return 400, {"error": "unsupported_grant_type"}
    url = f"{BASE_URL}/{req.env.name}"
    for o in ORGANIZATIONS:
        if url in (o["atmsApiUrl"], o["atmsApiTrainUrl"]) and \
                o["atmsUsername"] == form.get("username") and o["atmsPassword"] == form.get("password"):
            token = secrets.token_urlsafe(24)
            req.env.tokens[token] = o["organizationId"]
            return 200, {"access_token": token, "token_type": "bearer"}
    return 400, {"error": "invalid_grant", "error_description": "Wrong username or password"}


def authenticate_user(req):
    body = req.json()
    username = body.get("username")
    if isinstance(username, str) and req.env.users.get(username) == body.get("password"):
        return 200, {"username": username}
    raise HttpError(401, "Wrong username or password")


def get_terminals(req):
    return 200, req.env.terminals


def get_express(req):
    return 200, find(req.env.express.get(req.key()), "No such terminal")


def put_express(req):
    stored = find(req.env.express.get(req.key()), "No such terminal")
    body = req.json()
    # The app's Gson leaves null fields out, so a field that is absent is stored as null.
    for key in req.env.template_keys:
        if key not in ("terminalId", "expressTerminalSettingId"):
            stored[key] = body.get(key)
    return 200, stored


def get_facilities(req):
    return 200, list(req.env.facilities.values())


# Back office: scans

def validate(req):
    value = req.text("scanValue").strip()
    context = {"terminalKey": req.int("terminalId", 0), "shiftKey": req.int("shiftId", 0),
               "username": req.text("username", required=False) or ""}
    started = now()
    item = validate_scan(req.env, value, context, req.bool("checkOut"))
    log_scan(req.env, value, item, started, context)
    return 200, item


def process(req):
    return 200, process_scan(req.env, req.json(), req.bool("checkOut"))


def scan_logs(req):
    value = req.text("scanValue").strip().upper()
    return 200, [log for log in req.env.logs if log["scanValue"].upper() == value]


# Back office: sales and events

def get_sale(req):
    try:
        key = int(req.groups[0])
    except ValueError:
        raise HttpError(404, "No such sale")
    return 200, sale_json(req.env, find(req.env.sales.get(key), "No such sale"))


def get_sale_tickets(req):
    try:
        sale = req.env.sales.get(int(req.groups[0]))
    except ValueError:
        sale = None
    return 200, [ticket_json(req.env, t) for t in find(sale, "No such sale")["tickets"]]


def get_contact_sales(req):
    find(req.env.contacts.get(req.key()), "No such contact")
    sales = [s for s in req.env.sales.values() if s["contactId"] == req.key()]
    return 200, [sale_json(req.env, s) for s in sorted(sales, key=lambda s: -s["saleKey"])]


def get_item_types(req):
    return 200, [{**t, "items": None} for t in req.env.item_types.values()]


def get_items(req):
    find(req.env.item_types.get(req.key()), "No such item type")
    return 200, [{"itemId": i["itemId"], "itemType": req.env.item_types[i["itemTypeId"]]["description"],
                  "description": i["description"], "active": i["active"], "schedules": None}
                 for i in req.env.items.values() if i["itemTypeId"] == req.key()]


def get_item_schedules(req):
    find(req.env.items.get(req.key()), "No such item")
    start = req.text("start", required=False)
    end = req.text("end", required=False)
    start = parse_date(start, "start") if start else None
    end = parse_date(end, "end") if end else None
    found = [s for s in req.env.schedules.values() if s["itemId"] == req.key()
             and (start is None or s["start"] >= start) and (end is None or s["start"] < end)]
    return 200, [schedule_json(req.env, s) for s in sorted(found, key=lambda s: s["start"])]


def get_schedule_sales(req):
    key = req.key()
    find(req.env.schedules.get(key), "No such schedule")
    sales = sorted((s for s in req.env.sales.values() if any(t["scheduleKey"] == key for t in s["tickets"])),
                   key=lambda s: s["saleKey"])
    if "offset" in req.query or "count" in req.query:
        offset, count = req.int("offset", 0), req.int("count", len(sales))
        if offset < 0 or count < 0:
            raise HttpError(400, "offset and count must be at least 0")
        sales = sales[offset:offset + count]
    return 200, [sale_json(req.env, s) for s in sales]


# Back office: contacts

def sorted_contacts(contacts):
    return sorted(contacts, key=lambda c: (c["lastName"].lower(), c["firstName"].lower()))


def search_contacts(req):
    kind, value = req.text("searchType"), req.text("searchValue").strip()
    contacts = req.env.contacts.values()
    if kind.lower() == "email":
        found = [c for c in contacts if c["email"].lower() == value.lower()]
    elif kind.lower() == "phone":
        digits = re.sub(r"\D", "", value)
        found = [c for c in contacts if digits and digits in re.sub(r"\D", "", c["phone"])]
    else:
        raise HttpError(400, "searchType must be Email or Phone")
    return 200, [contact_json(c) for c in sorted_contacts(found)]


def search_contacts_paged(req):
    if req.int("searchType") != 2:
        raise HttpError(400, "Only searchType 2 (name) is supported")
    req.int("filterFlag", 0)
    limit = req.int("recordCount", 100)
    value = req.text("searchValue").strip().lower()
    if limit < 0:
        raise HttpError(400, "recordCount must be at least 0")
    last, comma, first = value.partition(",")
    found = [c for c in sorted_contacts(req.env.contacts.values())
             if value and (any(value in c[k].lower() for k in ("firstName", "lastName", "displayName"))
                           or comma and last.strip() in c["lastName"].lower() and first.strip() in c["firstName"].lower())]
    return 200, {"totalRecordCount": len(req.env.contacts), "filteredRecordCount": len(found),
                 "filteredRecords": [contact_json(c) for c in found[:limit]]}


def get_contact(req):
    return 200, contact_json(find(req.env.contacts.get(req.key()), "No such contact"))


def get_picture(req):
    find(req.env.contacts.get(req.key()), "No such contact")
    return 200, picture_json(req.key(), req.env.pictures.get(req.key()))


def put_picture(req):
    find(req.env.contacts.get(req.key()), "No such contact")
    body = req.json()
    picture = body.get("picture")
    if picture is None:
        req.env.pictures.pop(req.key(), None)
        return 200, picture_json(req.key(), None)
    try:
        picture = re.sub(r"\s", "", picture)
        if not base64.b64decode(picture, validate=True):
            raise ValueError
    except (TypeError, ValueError, binascii.Error):
        raise HttpError(400, "picture must be Base64 or null")
    req.env.pictures[req.key()] = {"picture": picture, "dateTimeStamp": now(), "user": body.get("user") or ""}
    return 200, picture_json(req.key(), req.env.pictures[req.key()])


def get_memberships(req):
    find(req.env.contacts.get(req.key()), "No such contact")
    return 200, [membership_json(m) for m in req.env.memberships if m["contactId"] == req.key()]


def get_prepaid(req):
    contact = find(req.env.contacts.get(req.key()), "No such contact")
    result = []
    for p in req.env.prepaid:
        if p["contactId"] == req.key():
            valid, text, _ = check("prepaid", p, False)
            result.append({"displayName": contact["displayName"], "barcode": p["barcode"], "rate": p["rate"],
                           "category": p["category"], "prepaidTicketDescription": p["prepaidTicketDescription"],
                           "codeDescription": p["codeDescription"], "valid": valid, "validationText": text})
    return 200, result


REGISTRY_ROUTES = [
    ("POST", r"organizations/authenticate", registry_authenticate),
    ("GET", r"organizations/token", registry_by_token),
    ("GET", r"organizations/(-?\d+)", registry_by_id),
]
OPEN_ROUTES = [  # back-office routes that need no bearer token
    ("POST", r"token", issue_token),
    ("POST", r"users/authenticate", authenticate_user),
]
ENV_ROUTES = [
    ("GET", r"terminals", get_terminals),
    ("GET", r"terminals/(-?\d+)/expresssettings", get_express),
    ("PUT", r"terminals/(-?\d+)/expresssettings", put_express),
    ("GET", r"facilities", get_facilities),
    ("GET", r"scans/validate", validate),
    ("POST", r"scans/process", process),
    ("GET", r"scanlogs", scan_logs),
    ("GET", r"sales/([^/]+)", get_sale),
    ("GET", r"sales/([^/]+)/tickets", get_sale_tickets),
    ("GET", r"itemtypes", get_item_types),
    ("GET", r"itemtypes/(-?\d+)/items", get_items),
    ("GET", r"items/(-?\d+)/schedules", get_item_schedules),
    ("GET", r"schedules/(-?\d+)/sales", get_schedule_sales),
    ("GET", r"contacts", search_contacts),
    ("GET", r"contacts/search", search_contacts_paged),
    ("GET", r"contacts/(-?\d+)", get_contact),
    ("GET", r"contacts/(-?\d+)/sales", get_contact_sales),
    ("GET", r"contacts/(-?\d+)/picture", get_picture),
    ("PUT", r"contacts/(-?\d+)/picture", put_picture),
    ("GET", r"contacts/(-?\d+)/memberships", get_memberships),
    ("GET", r"contacts/(-?\d+)/prepaidtickets", get_prepaid),
]


def match(routes, method, path):
    """(handler, groups) for the route, or an HttpError 404/405."""
    allowed = False
    for route_method, pattern, handler in routes:
        found = re.fullmatch(pattern, path)
        if found:
            if route_method == method:
                return handler, found.groups()
            allowed = True
    if allowed:
        raise HttpError(405, "Method not allowed")
    return None, None


def route(method, raw_path, query, headers, raw):
    parts = [unquote(part) for part in raw_path.split("/") if part]
    if not parts:
        raise HttpError(404, "Not found")
    head, path = parts[0], "/".join(parts[1:])
    if head == "registry":
        handler, groups = match(REGISTRY_ROUTES, method, path)
        env = None
    elif head in ENVIRONMENTS:
        env = ENVIRONMENTS[head]
        handler, groups = match(OPEN_ROUTES, method, path)
        if handler is None:
            handler, groups = match(ENV_ROUTES, method, path)
            if handler is not None:
                scheme, _, token = (headers.get("Authorization") or "").strip().partition(" ")
                if scheme.lower() != "bearer" or token.strip() not in env.tokens:
                    raise HttpError(401, "A valid bearer token is required")
    else:
        handler = None
    if handler is None:
        raise HttpError(404, "Not found")
    return handler(Request(method, env, groups, query, headers, raw))


class Handler(BaseHTTPRequestHandler):
    server_version = "ScannerStub/1.0"

    def respond(self, method):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = self.headers.get("Content-Length") or "0"
        raw = self.rfile.read(int(length)) if length.isdigit() else b""
        try:
            with LOCK:
                status, body = route(method, url.path, query, self.headers, raw)
        except HttpError as error:
            status, body = error.status, {"message": error.message}
        except Exception as error:  # a bug here: answer it rather than drop the connection
            status, body = 500, {"message": f"Exception: {error!r}"}
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if status == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.respond("GET")

    def do_POST(self):
        self.respond("POST")

    def do_PUT(self):
        self.respond("PUT")

    def do_DELETE(self):
        self.respond("DELETE")

    def log_message(self, format, *args):
        sys.stdout.write(f"{now():%H:%M:%S} {self.address_string()} {format % args}\n")
        sys.stdout.flush()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    load(port)
    server = ThreadingHTTPServer(("", port), Handler)
    print(f"Stand-in registry at {BASE_URL}/registry, back offices at "
          + ", ".join(f"{BASE_URL}/{name}" for name in ENVIRONMENTS), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
