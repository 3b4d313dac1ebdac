#!/usr/bin/env python3
"""STAND-IN for the outside services the app calls, which cannot be reached from here:
CoinGecko (public and Pro paths), GeckoTerminal, Jupiter's swap API and Solana JSON-RPC.

Every answer is computed from data.json (beside this file), read once at start. It listens on
127.0.0.1 only, on --port (0 picks a free one) and prints "PORT <n>" when ready. Paths:
  /coingecko/api/v3/...   /geckoterminal/api/v2/...   /jupiter/swap/v1/...   POST /solana
"""
import argparse, base64, hashlib, json, math, os, struct, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
SLOT = 312_000_000


def b58decode(text):
    num = 0
    for ch in text:
        num = num * 58 + ALPHABET.index(ch)
    raw = num.to_bytes((num.bit_length() + 7) // 8, "big") if num else b""
    return b"\0" * (len(text) - len(text.lstrip("1"))) + raw


def is_address(text):
    return isinstance(text, str) and 32 <= len(text) <= 44 and all(c in ALPHABET for c in text)


class Data:
    def __init__(self, path):
        with open(path) as f:
            raw = json.load(f)
        self.fiat = raw["fiat_per_usd"]
        self.tokens = {t["mint"]: t for t in raw["tokens"]}
        self.by_gecko_id = {t["coingecko_id"]: t for t in raw["tokens"] if t["coingecko_id"]}
        self.pools = {}
        for p in raw["pools"]:
            self.pools.setdefault(p["token"], []).append(p)
        self.holders = raw["holders"]
        self.wallets = {w["owner"]: w for w in raw["wallets"]}

    def token_accounts(self, owner, mint=None):
        wallet = self.wallets.get(owner, {"token_accounts": []})
        return [a for a in wallet["token_accounts"] if mint is None or a["mint"] == mint]


def ui_amount_fields(amount, decimals):
    raw = int(round(amount * 10 ** decimals))
    return {"amount": str(raw), "decimals": decimals, "uiAmount": amount, "uiAmountString": ("%f" % amount).rstrip("0").rstrip(".")}


class Handler(BaseHTTPRequestHandler):
    data = None  # set at start

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_VERBOSE"):
            sys.stderr.write("stub: " + fmt % args + "\n")

    def reply(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    # ── routing ──────────────────────────────────────────────────────────
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        if parts[:3] == ["coingecko", "api", "v3"]:
            return self.coingecko(parts[3:], q)
        if parts[:3] == ["geckoterminal", "api", "v2"] and parts[3:6] == ["networks", "solana", "tokens"] and len(parts) == 7:
            return self.onchain_token(parts[6])
        if parts[:3] == ["jupiter", "swap", "v1"] and parts[3:] == ["quote"]:
            return self.jupiter_quote(q)
        self.reply(404, {"error": "Not Found"})

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "Invalid JSON"})
        if url.path.rstrip("/") == "/solana":
            return self.reply(200, self.rpc(body))
        if url.path.rstrip("/") == "/jupiter/swap/v1/swap":
            return self.jupiter_swap(body)
        self.reply(404, {"error": "Not Found"})

    # ── CoinGecko ────────────────────────────────────────────────────────
    def coingecko(self, parts, q):
        d = self.data
        if parts == ["simple", "price"]:
            out = {}
            for coin in q.get("ids", "").split(","):
                token = d.by_gecko_id.get(coin)
                if token:
                    out[coin] = {vs: token["price_usd"] * d.fiat[vs] for vs in q.get("vs_currencies", "").split(",") if vs in d.fiat}
            return self.reply(200, out)
        if parts == ["simple", "token_price", "solana"]:
            vs = [v for v in q.get("vs_currencies", "usd").split(",") if v in d.fiat]
            out = {}
            for mint in q.get("contract_addresses", "").split(","):
                token = d.tokens.get(mint)
                if token:
                    out[mint] = {v: token["price_usd"] * d.fiat[v] for v in vs}
            return self.reply(200, out)
        if parts[:3] == ["coins", "solana", "contract"] and len(parts) == 4:
            token = d.tokens.get(parts[3])
            if not token or not token["coingecko_id"]:
                return self.reply(404, {"error": "coin not found"})
            return self.reply(200, {
                "id": token["coingecko_id"], "symbol": token["symbol"].lower(), "name": token["name"],
                "image": {"large": ""},
                "market_data": {
                    "current_price": {"usd": token["price_usd"]},
                    "price_change_percentage_24h": token["change_24h"],
                    "total_volume": {"usd": token["volume_24h"]},
                    "fully_diluted_valuation": {"usd": token["fdv"]},
                    "market_cap": {"usd": token["market_cap"]},
                },
            })
        if parts[:3] == ["onchain", "networks", "solana"] and len(parts) == 5 and parts[3] == "tokens":
            if not self.headers.get("x-cg-pro-api-key"):
                return self.reply(401, {"error": "Missing API key"})
            return self.onchain_token(parts[4])
        self.reply(404, {"error": "Not Found"})

    def onchain_token(self, mint):
        """GeckoTerminal's token with its top pools (also CoinGecko Pro's on-chain form)."""
        token = self.data.tokens.get(mint)
        if not token:
            return self.reply(404, {"errors": [{"status": "404", "title": "Not Found"}]})
        pools = sorted(self.data.pools.get(mint, []), key=lambda p: -p["reserve_usd"])
        included = [{
            "id": "solana_" + p["address"], "type": "pool",
            "attributes": {"name": p["name"], "address": p["address"], "reserve_in_usd": str(p["reserve_usd"]),
                           "price_change_percentage": {"h24": str(p["change_24h"])}},
            "relationships": {"dex": {"data": {"id": p["dex"], "type": "dex"}}},
        } for p in pools]
        self.reply(200, {
            "data": {
                "id": "solana_" + mint, "type": "token",
                "attributes": {
                    "address": mint, "name": token["name"], "symbol": token["symbol"], "decimals": token["decimals"],
                    "image_url": "missing.png", "price_usd": str(token["price_usd"]), "fdv_usd": str(token["fdv"]),
                    "market_cap_usd": str(token["market_cap"]), "total_reserve_in_usd": str(sum(p["reserve_usd"] for p in pools)),
                    "volume_usd": {"h24": str(token["volume_24h"])},
                },
                "relationships": {"top_pools": {"data": [{"id": i["id"], "type": "pool"} for i in included]}},
            },
            "included": included,
        })

    # ── Jupiter ──────────────────────────────────────────────────────────
    def jupiter_quote(self, q):
        if not self.headers.get("x-api-key"):
            return self.reply(401, {"error": "Unauthorized: an API key is required"})
        d = self.data
        src, dst = d.tokens.get(q.get("inputMint")), d.tokens.get(q.get("outputMint"))
        try:
            amount = int(q.get("amount", ""))
            slippage = int(q.get("slippageBps", "50"))
        except ValueError:
            return self.reply(400, {"error": "amount and slippageBps must be integers"})
        if not src or not dst or src is dst:
            return self.reply(400, {"error": "Could not find any route", "errorCode": "COULD_NOT_FIND_ANY_ROUTE"})
        in_usd = amount / 10 ** src["decimals"] * src["price_usd"]
        # Price impact grows with the trade against the thinner of the two tokens' deepest pools.
        depth = min(max((p["reserve_usd"] for p in d.pools.get(m["mint"], [])), default=1.0) for m in (src, dst))
        impact = in_usd / (in_usd + depth)
        out = int(math.floor(in_usd * (1 - impact) / dst["price_usd"] * 10 ** dst["decimals"]))
        pool = max(d.pools.get(dst["mint"], []) or d.pools.get(src["mint"], []), key=lambda p: p["reserve_usd"])
        label = pool["dex"].replace("-", " ").title()
        self.reply(200, {
            "inputMint": src["mint"], "inAmount": str(amount), "outputMint": dst["mint"], "outAmount": str(out),
            "otherAmountThreshold": str(out * (10000 - slippage) // 10000), "swapMode": "ExactIn", "slippageBps": slippage,
            "priceImpactPct": "%.6f" % impact, "contextSlot": SLOT,
            "routePlan": [{"swapInfo": {"ammKey": pool["address"], "label": label, "inputMint": src["mint"], "outputMint": dst["mint"],
                                        "inAmount": str(amount), "outAmount": str(out)}, "percent": 100}],
        })

    def jupiter_swap(self, body):
        if not self.headers.get("x-api-key"):
            return self.reply(401, {"error": "Unauthorized: an API key is required"})
        quote, user = body.get("quoteResponse") or {}, body.get("userPublicKey")
        if not is_address(user) or len(b58decode(user)) != 32:
            return self.reply(400, {"error": "Invalid userPublicKey"})
        if quote.get("inputMint") not in self.data.tokens or quote.get("outputMint") not in self.data.tokens:
            return self.reply(400, {"error": "Invalid quoteResponse"})
        keys = [b58decode(user).rjust(32, b"\0")[-32:]]
        for key in (quote["inputMint"], quote["outputMint"], body.get("destinationTokenAccount")):
            if key:
                keys.append(b58decode(key).rjust(32, b"\0")[-32:])
        # A legacy-shaped transaction: one empty signature slot, then the message (header, account
        # keys, a blockhash derived from the quote, one instruction carrying the two amounts).
        blockhash = hashlib.sha256(json.dumps(quote, sort_keys=True).encode() + keys[0]).digest()
        data = struct.pack("<BQQH", 1, int(quote.get("inAmount", 0)), int(quote.get("outAmount", 0)), int(quote.get("slippageBps", 50)))
        message = bytes([1, 0, len(keys) - 1, len(keys)]) + b"".join(keys) + blockhash
        message += bytes([1, len(keys) - 1, len(keys) - 1]) + bytes(range(len(keys) - 1)) + bytes([len(data)]) + data
        tx = bytes([1]) + b"\0" * 64 + message
        self.reply(200, {"swapTransaction": base64.b64encode(tx).decode(), "lastValidBlockHeight": SLOT + 150})

    # ── Solana JSON-RPC ──────────────────────────────────────────────────
    def rpc(self, req):
        d, rid, params = self.data, req.get("id"), req.get("params") or []
        method = req.get("method")

        def ok(value):
            return {"jsonrpc": "2.0", "id": rid, "result": {"context": {"slot": SLOT}, "value": value}}

        def err(code, message):
            return {"jsonrpc": "2.0", "id": rid, "error": {"code": code, "message": message}}

        if method not in ("getAccountInfo", "getTokenLargestAccounts", "getBalance", "getTokenAccountsByOwner"):
            return err(-32601, "Method not found")
        if not params or not is_address(params[0]):
            return err(-32602, "Invalid param: Invalid")
        key = params[0]
        if method == "getBalance":
            return ok(d.wallets.get(key, {}).get("lamports", 0))
        if method == "getAccountInfo":
            token = d.tokens.get(key)
            if not token:
                return ok(None)
            info = {"decimals": token["decimals"], "freezeAuthority": token["freeze_authority"], "isInitialized": True,
                    "mintAuthority": token["mint_authority"], "supply": str(int(token["supply"] * 10 ** token["decimals"]))}
            return ok({"data": {"parsed": {"info": info, "type": "mint"}, "program": "spl-token", "space": 82},
                       "executable": False, "lamports": 1461600, "owner": TOKEN_PROGRAM, "rentEpoch": 0, "space": 82})
        if method == "getTokenLargestAccounts":
            token = d.tokens.get(key)
            if not token:
                return err(-32602, "Invalid param: not a Token mint")
            amounts = sorted(d.holders.get(key, []), reverse=True)[:20]
            return ok([dict(address=hashlib.sha256((key + str(i)).encode()).hexdigest()[:44].translate(str.maketrans("0l", "1L")),
                            **ui_amount_fields(a, token["decimals"])) for i, a in enumerate(amounts)])
        # getTokenAccountsByOwner: by {"programId": ...} or by {"mint": ...}
        selector = params[1] if len(params) > 1 and isinstance(params[1], dict) else {}
        if "programId" in selector and selector["programId"] != TOKEN_PROGRAM:
            return ok([])
        accounts = d.token_accounts(key, selector.get("mint"))
        return ok([{
            "pubkey": a["pubkey"],
            "account": {"data": {"parsed": {"info": {"isNative": False, "mint": a["mint"], "owner": key, "state": "initialized",
                                                     "tokenAmount": ui_amount_fields(a["amount"], d.tokens[a["mint"]]["decimals"])},
                                            "type": "account"}, "program": "spl-token", "space": 165},
                        "executable": False, "lamports": 2039280, "owner": TOKEN_PROGRAM, "rentEpoch": 0, "space": 165},
        } for a in accounts])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("VOIDKIN_STUB_PORT", "8899")))
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    Handler.data = Data(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
