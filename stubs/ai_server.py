#!/usr/bin/env python3
# Stands in for an OpenAI-compatible model server (POST <base>/chat/completions, e.g. /v1/chat/completions),
# answering the runner prompts from what the request holds:
#   scan:  a JSON array with one runner per target of each Makefile shown, running the target's recipe;
#   draft: one runner that runs the asked words with `sh -c` (prose when they are not valid shell);
#   ask:   one sentence about the form, plus a runner in a ```json fence when the question asks to fill it.
# Usage: ai_server.py PORT   (listens on 127.0.0.1, prints "listening on PORT" once ready)
import json
import posixpath
import re
import shlex
import subprocess
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAKEFILES = ("GNUmakefile", "makefile", "Makefile")
SECTION = re.compile(r"^--- (.+?) ---")
SECTION_ENDS = ("Already found", "Build files not shown", "The developer pointed at these:")
RULE = re.compile(r"^([^\s.%:=#][^:=#%]*?)\s*::?(?!=)(.*)$")
SHELL_CHARS = set("|&;<>()$`\\\"'*?[]{}~")


def text(message):
    content = message.get("content") or ""
    if isinstance(content, list):
        return "".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content


def sections(user):
    """The files shown in the digest: path -> their lines."""
    shown, path = {}, None
    for line in user.splitlines():
        match = SECTION.match(line)
        if match and not line.endswith(")"):
            path = match.group(1)
            shown[path] = []
        elif match or line.startswith(SECTION_ENDS):
            path = None
        elif path is not None:
            shown[path].append(line)
    return shown


def targets(lines):
    """(name, note, recipe lines) for each explicit target, in file order."""
    found, above, recipe = [], None, None
    for line in lines:
        if line.startswith("\t"):
            if recipe is not None:
                recipe.append(line.strip().lstrip("@-+"))
            continue
        match = RULE.match(line)
        if match:
            names, rest = match.groups()
            note = rest.split("##", 1)[1] if "##" in rest else None
            rest = rest.split("#", 1)[0]
            recipe = [rest.split(";", 1)[1].strip()] if ";" in rest else []
            for name in names.split():
                found.append((name, (note or above or "").strip() or None, recipe))
        elif line.strip() and not line.startswith("#"):
            recipe = None
        above = line.lstrip("#").strip() if line.startswith("#") else None
    return found


def runner(name, recipe, cwd, reason):
    """A recipe as a runner: a leading `cd DIR &&` becomes the folder; plain words stay an argument array."""
    lines = [line for line in recipe if line]
    if len(lines) == 1:
        cd = re.match(r"cd\s+(\S+)\s*&&\s*(.+)$", lines[0])
        if cd:
            cwd = posixpath.normpath(posixpath.join(cwd, cd.group(1)))
            lines = [cd.group(2)]
    if not lines:
        command = []
    elif len(lines) == 1 and not SHELL_CHARS & set(lines[0]):
        command = shlex.split(lines[0])
    else:
        command = ["sh", "-c", "\n".join(lines)]
    return {"name": name, "command": command, "cwd": cwd, "reason": reason}


def scan(user):
    found = []
    for path, lines in sections(user).items():
        if posixpath.basename(path) not in MAKEFILES:
            continue
        folder = posixpath.dirname(path) or "."
        for name, note, recipe in targets(lines):
            found.append(runner(name, recipe, folder, note or f"target {name} in {path}"))
    return json.dumps(found, indent=1)


def invalid_shell(words):
    """sh's complaint when the words do not parse as a shell line, else None."""
    check = subprocess.run(["sh", "-n", "-c", words], capture_output=True, text=True)
    return (check.stderr.strip() or "sh cannot read it") if check.returncode else None


def draft(user):
    asked = user.split("The developer wants to run:", 1)[-1].strip()
    complaint = invalid_shell(asked)
    if complaint:
        return f"I cannot make a command of that: {complaint}"
    return json.dumps({"name": asked[:40], "command": ["sh", "-c", asked], "cwd": ".",
                       "reason": "runs what the developer asked for"})


def form_value(user, label):
    match = re.search(rf"^- {label}: (.*)$", user, re.M)
    value = match.group(1).strip() if match else ""
    return "" if value in ("(empty)", "(none)") else value


def ask(user):
    question = user.rsplit("Developer:", 1)[-1].strip()
    name, command, cwd = form_value(user, "name"), form_value(user, "command"), form_value(user, "working directory") or "."
    if not re.search(r"\bfill\b", question, re.I):
        if not command:
            return "The form has no command yet; ask me to fill it and put what to run in backquotes."
        return f"The runner {name or '(unnamed)'} runs `{command}` in `{cwd}`."
    quoted = re.search(r"`([^`]+)`", question)
    words = (quoted.group(1) if quoted else question.split(":", 1)[1] if ":" in question else "").strip()
    if not words:
        return "Say what the runner should run, in backquotes, and I will fill the form."
    env = dict(pair.split("=", 1) for pair in form_value(user, "environment").split(", ") if "=" in pair)
    filled = {"name": name or words[:40], "command": ["sh", "-c", words], "cwd": cwd, "reason": "asked to fill the form"}
    if env:
        filled["env"] = env
    return f"This runner runs `{words}` in `{cwd}`.\n```json\n{json.dumps(filled)}\n```"


PROMPTS = (
    ("You find the ways a software project can be run", scan),
    ("You write the command that runs what a developer asks for", draft),
    ("You help a developer write a runner", ask),
)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.split("?")[0].endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": f"no such endpoint: {self.path}"}})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            messages = request["messages"]
        except (ValueError, KeyError, TypeError) as e:
            return self.reply(400, {"error": {"message": f"bad request: {e}"}})
        system = "\n".join(text(m) for m in messages if m.get("role") == "system")
        user = "\n".join(text(m) for m in messages if m.get("role") == "user")
        answer = next((answer(user) for start, answer in PROMPTS if system.lstrip().startswith(start)),
                      "I only know how to find, draft and explain runners.")
        self.reply(200, {
            "id": f"chatcmpl-{time.time_ns()}",
            "object": "chat.completion",
            "created": int(time.time()),
            "model": request.get("model", ""),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": answer}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": len(system.split()) + len(user.split()),
                      "completion_tokens": len(answer.split()),
                      "total_tokens": len(system.split()) + len(user.split()) + len(answer.split())},
        })

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("ai_server: " + format % args + "\n")


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: ai_server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"listening on {server.server_port}", flush=True)
    server.serve_forever()
