#!/usr/bin/env python3
"""Stand-ins for the outside services Audit AC talks to, for runs and tests on this machine.

Not the real services: one small HTTP server on loopback that answers from a catalog file
(projects, versions and Megabase entries whose files are real jars; sha1 and size are computed here).
  Modrinth API   GET  /v2/version_file/{sha1}, /v2/project/{id|slug}, /v2/project/{id|slug}/version,
                      /v2/search?query=&facets=&limit=
  Megabase       GET  /api/query?hash={sha1}
  Dashboard      POST /api/report        a JSON report with a 6-digit "pin", kept as REPORTS/{pin}.json
  Public IP      GET  /ip                the caller's address
  VPN list       GET  /vpn/ipv4.txt      the catalog's "vpnAddresses", one a line

  python3 stubs/standins.py [--port 8787] [--catalog FILE] [--reports DIR]
prints, as its first line, the -D settings that point Audit AC at it.
"""
import argparse
import hashlib
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class Catalog:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        folder = os.path.dirname(os.path.abspath(path))
        self.projects = data.get("projects", [])
        self.vpn_addresses = data.get("vpnAddresses", [])
        self.by_hash = {}      # sha1 -> version
        self.megabase = {}     # sha1 -> name
        for project in self.projects:
            for version in project["versions"]:
                sha1, size = self.read(folder, version["file"])
                version["json"] = {
                    "id": version["id"],
                    "project_id": project["id"],
                    "version_number": version["version_number"],
                    "loaders": version["loaders"],
                    "game_versions": version["game_versions"],
                    "files": [{"filename": os.path.basename(version["file"]), "size": size}],
                }
                self.by_hash[sha1] = version["json"]
        for entry in data.get("megabase", []):
            self.megabase[self.read(folder, entry["file"])[0]] = entry["name"]

    @staticmethod
    def read(folder, name):
        with open(os.path.join(folder, name), "rb") as f:
            content = f.read()
        return hashlib.sha1(content).hexdigest(), len(content)

    def project(self, key):
        for p in self.projects:
            if key == p["id"] or key.lower() == p["slug"]:
                return p
        return None

    @staticmethod
    def project_json(p):
        return {"id": p["id"], "slug": p["slug"], "title": p["title"]}

    def search(self, query, facets, limit):
        """Every word of the query in the title or slug; facets: AND of groups, OR inside a group."""
        words = query.replace('"', " ").lower().split()
        groups = json.loads(facets) if facets else []
        hits = []
        for p in self.projects:
            text = (p["title"] + " " + p["slug"]).lower()
            if words and all(w in text for w in words) and all(
                    any(str(p.get(f.split(":", 1)[0])) == f.split(":", 1)[1] for f in group) for group in groups):
                hits.append({"project_id": p["id"], "slug": p["slug"], "title": p["title"]})
        return {"hits": hits[:limit]}


class Handler(BaseHTTPRequestHandler):
    catalog = None
    reports = None

    def answer(self, status, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip("/")
        m = re.fullmatch(r"/v2/version_file/([^/]+)", path)
        if m:
            version = self.catalog.by_hash.get(m.group(1).lower())
            return self.answer(200, version) if version else self.answer(404, {"error": "not_found"})
        m = re.fullmatch(r"/v2/project/([^/]+)(/version)?", path)
        if m:
            p = self.catalog.project(m.group(1))
            if not p:
                return self.answer(404, {"error": "not_found"})
            if m.group(2):
                return self.answer(200, [v["json"] for v in p["versions"]])
            return self.answer(200, Catalog.project_json(p))
        if path == "/v2/search":
            try:
                return self.answer(200, self.catalog.search(query.get("query", ""), query.get("facets"),
                                                            int(query.get("limit", 10))))
            except ValueError:
                return self.answer(400, {"error": "invalid_input"})
        if path == "/api/query":
            name = self.catalog.megabase.get(query.get("hash", "").lower())
            return self.answer(200, {"data": {"name": name}}) if name else self.answer(404, {"error": "not found"})
        if path == "/ip":
            return self.answer(200, self.client_address[0] + "\n", "text/plain")
        if path == "/vpn/ipv4.txt":
            return self.answer(200, "".join(a + "\n" for a in self.catalog.vpn_addresses), "text/plain")
        self.answer(404, {"error": "not_found"})

    def do_POST(self):
        if urlparse(self.path).path.rstrip("/") != "/api/report":
            return self.answer(404, {"error": "not_found"})
        try:
            report = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            pin = str(report.get("pin", ""))
        except (ValueError, AttributeError):
            return self.answer(400, {"error": "body is not a JSON report"})
        if not re.fullmatch(r"\d{6}", pin):
            return self.answer(400, {"error": "pin must be 6 digits"})
        os.makedirs(self.reports, exist_ok=True)
        with open(os.path.join(self.reports, pin + ".json"), "w", encoding="utf-8") as f:
            json.dump(report, f, indent=2)
        self.answer(200, {"ok": True, "pin": pin})


def main():
    ap = argparse.ArgumentParser(description="Stand-ins for Modrinth, Megabase, the dashboard, IP check and VPN list")
    ap.add_argument("--port", type=int, default=8787, help="0 picks a free port")
    ap.add_argument("--catalog", default=os.path.join(HERE, "catalog", "catalog.json"))
    ap.add_argument("--reports", default=os.path.join(HERE, "reports"))
    args = ap.parse_args()
    Handler.catalog = Catalog(args.catalog)
    Handler.reports = args.reports
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    base = "http://127.0.0.1:%d" % server.server_address[1]
    print(" ".join([
        "-Dauditac.modrinth=%s/v2" % base,
        "-Dauditac.megabase=%s/api/query" % base,
        "-Dauditac.dashboard=%s/api/report" % base,
        "-Dauditac.ipcheck=%s/ip" % base,
        "-Dauditac.vpnlist=%s/vpn/ipv4.txt" % base,
    ]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
