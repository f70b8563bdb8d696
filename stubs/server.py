"""A small working replacement of the player's server (api.php), which is not part of this project.

It answers every action of api/ApiService.kt from content.json (read again on each request, so it
can be edited while the player runs) and serves the files of media/. It keeps the registrations
and the play counts that the player sends, prints each one, and writes them all to state.json.

    python3 stubs/server.py [--port 8080] [--content stubs/content.json] [--media stubs/media]
                            [--state stubs/state.json]
"""
import argparse, json, os, time
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
state = {"registrations": {}, "playcounts": {}}


def save_state():
    with open(args.state, "w") as f:
        json.dump(state, f, indent=1, ensure_ascii=False)


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/media/"):
            return self.media(os.path.basename(url.path))
        self.api(parse_qs(url.query))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode())
        self.api({**parse_qs(urlsplit(self.path).query), **form})

    def api(self, q):
        with open(args.content, encoding="utf-8") as f:
            content = json.load(f)
        action = q.get("action", [""])[0]
        field = lambda name: q.get(name, [""])[0]
        base = f"http://{self.headers['Host']}/media/"
        if action == "get_videos":
            self.json([{**v, "url": base + v["filename"]} for v in content["videos"]])
        elif action == "get_appvideo":
            self.json([{**v, "url": base + v["filename"]} for v in content["appvideos"]])
        elif action == "get_subtitles":
            settings = {**content["settings"], "subtitle_type": content["subtitle_type"]}
            self.json({"subtitles": content["subtitles"], "settings": settings})
        elif action == "get_subtitle_type":
            self.json({"subtitle_type": content["subtitle_type"]})
        elif action == "get_videodelay":
            self.json({"appvideodelay": content["appvideodelay"]})
        elif action == "get_gold_prices":
            self.json(content["gold_prices"])
        elif action == "register_device":
            serial = field("serial")
            state["registrations"][serial] = time.strftime("%Y-%m-%d %H:%M:%S")
            print(f"registered {serial}", flush=True)
            save_state()
            self.json({"status": "success"})
        elif action == "update_playcount":
            ids = {str(v["id"]) for v in content["videos"] + content["appvideos"]}
            video_id, serial = field("video_id"), field("serial")
            if video_id not in ids or not field("increment").isdigit():
                return self.json({"status": "error", "message": "unknown video"})
            counts = state["playcounts"].setdefault(serial, {})
            counts[video_id] = counts.get(video_id, 0) + int(field("increment"))
            print(f"play count of video {video_id} from {serial}: {counts[video_id]}", flush=True)
            save_state()
            self.json({"status": "success"})
        else:
            self.send_error(404, "unknown action")

    def media(self, name):
        path = os.path.join(args.media, name)
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.send(f.read(), "video/mp4")

    def json(self, value):
        self.send(json.dumps(value, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--content", default=os.path.join(HERE, "content.json"))
    parser.add_argument("--media", default=os.path.join(HERE, "media"))
    parser.add_argument("--state", default=os.path.join(HERE, "state.json"))
    args = parser.parse_args()
    if os.path.exists(args.state):
        with open(args.state) as f:
            state = json.load(f)
    print(f"serving api.php on http://127.0.0.1:{args.port}/", flush=True)
    # One request at a time, so the counts and state.json are never written by two at once.
    HTTPServer(("127.0.0.1", args.port), Api).serve_forever()
