#!/usr/bin/env python3
"""Stand-in for the Keygen API server behind its reverse proxy, which can't be had on this machine.

A small in-memory server with the calls that KeygenLicenseSystem makes, written from those calls
and the program's model classes. It speaks HTTPS with a self-signed certificate made at start
(openssl), on localhost at NGINX_PORT. POST /v1/accounts/KEYGEN_ACCOUNT_ID/tokens with Basic auth
of KEYGEN_ADMIN_EMAIL and KEYGEN_ADMIN_PASSWORD issues the bearer token that every other call
needs. Everything is lost when it stops.

    NGINX_PORT=8443 KEYGEN_ACCOUNT_ID=... KEYGEN_ADMIN_EMAIL=... KEYGEN_ADMIN_PASSWORD=... \
        python3 stubs/keygen_server.py
"""
import base64
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import tempfile
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ACCOUNT = os.environ.get('KEYGEN_ACCOUNT_ID', '')
ADMIN_EMAIL = os.environ.get('KEYGEN_ADMIN_EMAIL', '')
ADMIN_PASSWORD = os.environ.get('KEYGEN_ADMIN_PASSWORD', '')
COLLECTIONS = ('tokens', 'products', 'policies', 'entitlements', 'licenses', 'machines')


class ApiError(Exception):
    def __init__(self, status, title, detail):
        super().__init__(detail)
        self.status, self.title, self.detail = status, title, detail


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3] + 'Z'


def parse_time(value):
    try:
        return datetime.fromisoformat(value.replace('Z', '+00:00'))
    except (AttributeError, ValueError):
        raise ApiError(422, 'Unprocessable resource', 'expiry must be an ISO 8601 time')


class Store:
    """The account's resources, each collection in creation order."""

    def __init__(self, account):
        self.base = '/v1/accounts/' + account
        self.data = {name: {} for name in COLLECTIONS}
        self.token_secrets = {}
        self.license_entitlements = {}

    def path(self, *parts):
        return '/'.join((self.base,) + parts)

    def get(self, collection, resource_id):
        if resource_id not in self.data[collection]:
            raise ApiError(404, 'Not found', collection + ' ' + resource_id + ' was not found')
        return self.data[collection][resource_id]

    def add(self, collection, attributes, **links):
        resource_id = str(uuid.uuid4())
        stamp = now()
        item = {'id': resource_id, 'attributes': dict(attributes, created=stamp, updated=stamp)}
        item.update(links)
        self.data[collection][resource_id] = item
        return item

    def account_relationship(self):
        return {'links': {'related': self.base}, 'data': {'type': 'accounts', 'id': self.base.rsplit('/', 1)[1]}}

    def render(self, collection, item):
        """The JSON:API object of a stored resource, with the relationships the program follows."""
        rid = item['id']
        rel = {'account': self.account_relationship()}
        if collection == 'products':
            for name in ('policies', 'licenses', 'machines'):
                rel[name] = {'links': {'related': self.path('products', rid, name)}}
        elif collection == 'policies':
            rel['product'] = {'links': {'related': self.path('policies', rid, 'product')},
                              'data': {'type': 'products', 'id': item['product']}}
        elif collection == 'licenses':
            policy = self.data['policies'][item['policy']]
            rel['product'] = {'links': {'related': self.path('licenses', rid, 'product')},
                              'data': {'type': 'products', 'id': policy['product']}}
            rel['policy'] = {'links': {'related': self.path('licenses', rid, 'policy')},
                             'data': {'type': 'policies', 'id': item['policy']}}
            rel['entitlements'] = {'links': {'related': self.path('licenses', rid, 'entitlements')}}
            machines = [m for m in self.data['machines'].values() if m['license'] == rid]
            rel['machines'] = {'links': {'related': self.path('licenses', rid, 'machines')},
                               'meta': {'cores': 0, 'count': len(machines)}}
        elif collection == 'machines':
            rel['license'] = {'links': {'related': self.path('machines', rid, 'license')},
                              'data': {'type': 'licenses', 'id': item['license']}}
        elif collection == 'tokens':
            rel['bearer'] = {'links': {'related': self.path('users', item['bearer'])},
                             'data': {'type': 'users', 'id': item['bearer']}}
        attributes = dict(item['attributes'])
        if collection == 'licenses':
            attributes.update(self.license_state(item))
        return {'id': rid, 'type': collection, 'attributes': attributes, 'relationships': rel,
                'links': {'self': self.path(collection, rid)}}

    def license_state(self, item):
        attributes = item['attributes']
        policy = self.data['policies'][item['policy']]
        expiry = attributes['expiry']
        expired = expiry is not None and parse_time(expiry) < datetime.now(timezone.utc)
        status = 'SUSPENDED' if attributes['suspended'] else 'EXPIRED' if expired else 'ACTIVE'
        return {'status': status, 'maxMachines': policy['attributes']['maxMachines']}


def page_of(items, query, path):
    """The requested page (page[size] 1 to 100, page[number] from 1) and its links."""
    try:
        size = int(query.get('page[size]', ['10'])[0])
        number = int(query.get('page[number]', ['1'])[0])
    except ValueError:
        size = number = 0
    if not 1 <= size <= 100 or number < 1:
        raise ApiError(400, 'Bad request', 'page[size] must be 1 to 100 and page[number] at least 1')
    start = (number - 1) * size
    links = {'self': '%s?page[number]=%d&page[size]=%d' % (path, number, size)}
    if start + size < len(items):
        links['next'] = '%s?page[number]=%d&page[size]=%d' % (path, number + 1, size)
    return items[start:start + size], links


def attributes_of(body):
    data = body.get('data') if isinstance(body, dict) else None
    if not isinstance(data, dict):
        raise ApiError(400, 'Bad request', 'the body needs a data object')
    return data.get('attributes') or {}, data.get('relationships') or {}


def related_id(relationships, name):
    try:
        return relationships[name]['data']['id']
    except (KeyError, TypeError):
        raise ApiError(422, 'Unprocessable resource', 'relationships.' + name + ' is required')


def required(attributes, name):
    value = attributes.get(name)
    if value in (None, ''):
        raise ApiError(422, 'Unprocessable resource', name + ' is required')
    return value


class Keygen:
    def __init__(self, account):
        self.store = Store(account)
        self.lock = threading.Lock()

    def handle(self, method, path, query, headers, body):
        """Answers (status, JSON body or None) for one request."""
        parts = [p for p in path.split('/') if p]
        if len(parts) < 4 or parts[:2] != ['v1', 'accounts'] or (ACCOUNT and parts[2] != ACCOUNT):
            raise ApiError(404, 'Not found', 'no such route')
        s = self.store
        route = parts[3:]
        if route == ['tokens'] and method == 'POST':
            return self.create_token(headers)
        self.authenticate(headers)
        collection = route[0]
        if collection not in COLLECTIONS:
            raise ApiError(404, 'Not found', 'no such route')
        base = s.path(collection)

        if len(route) == 1 and method == 'GET':
            items = list(s.data[collection].values())[::-1]
            chosen, links = page_of(items, query, base)
            return 200, {'data': [s.render(collection, i) for i in chosen], 'links': links}
        if len(route) == 1 and method == 'POST' and collection != 'tokens':
            attributes, relationships = attributes_of(body)
            item = getattr(self, 'create_' + collection)(attributes, relationships)
            return 201, {'data': s.render(collection, item)}

        item = s.get(collection, route[1])
        if len(route) == 2:
            if method == 'GET':
                return 200, {'data': s.render(collection, item)}
            if method == 'DELETE' and collection in ('licenses', 'machines'):
                del s.data[collection][item['id']]
                if collection == 'licenses':
                    s.license_entitlements.pop(item['id'], None)
                    for machine_id in [m['id'] for m in s.data['machines'].values() if m['license'] == item['id']]:
                        del s.data['machines'][machine_id]
                return 204, None
            if method == 'PATCH' and collection == 'licenses':
                attributes, _ = attributes_of(body)
                for name in ('name', 'expiry', 'metadata'):
                    if name in attributes:
                        item['attributes'][name] = attributes[name]
                item['attributes']['updated'] = now()
                return 200, {'data': s.render(collection, item)}
        elif collection == 'licenses':
            return self.license_route(method, item, route[2:], query, body)
        raise ApiError(404, 'Not found', 'no such route')

    def license_route(self, method, item, rest, query, body):
        s = self.store
        if rest == ['product'] and method == 'GET':
            policy = s.data['policies'][item['policy']]
            return 200, {'data': s.render('products', s.get('products', policy['product']))}
        if rest == ['entitlements'] and method == 'GET':
            attached = s.license_entitlements.get(item['id'], [])
            items = [s.data['entitlements'][i] for i in attached if i in s.data['entitlements']][::-1]
            chosen, links = page_of(items, query, s.path('licenses', item['id'], 'entitlements'))
            return 200, {'data': [s.render('entitlements', i) for i in chosen], 'links': links}
        if rest == ['entitlements'] and method == 'POST':
            return self.attach_entitlements(item, body)
        if len(rest) == 2 and rest[0] == 'actions' and rest[1] in ('suspend', 'reinstate') and method == 'POST':
            suspend = rest[1] == 'suspend'
            if item['attributes']['suspended'] == suspend:
                raise ApiError(422, 'Unprocessable resource',
                               'license is already ' + ('suspended' if suspend else 'active'))
            item['attributes']['suspended'] = suspend
            item['attributes']['updated'] = now()
            return 200, {'data': s.render('licenses', item)}
        raise ApiError(404, 'Not found', 'no such route')

    def authenticate(self, headers):
        auth = headers.get('Authorization') or ''
        if not auth.startswith('Bearer ') or auth[7:] not in self.store.token_secrets:
            raise ApiError(401, 'Unauthorized', 'a valid bearer token is required')

    def create_token(self, headers):
        auth = headers.get('Authorization') or ''
        try:
            email, _, password = base64.b64decode(auth[6:]).decode().partition(':')
        except ValueError:
            email = password = None
        if not auth.startswith('Basic ') or not ADMIN_EMAIL or (email, password) != (ADMIN_EMAIL, ADMIN_PASSWORD):
            raise ApiError(401, 'Unauthorized', 'email and password must be valid')
        secret = 'admin-' + secrets.token_hex(32)
        item = self.store.add('tokens', {'kind': 'admin-token', 'expiry': None}, bearer=ADMIN_EMAIL)
        self.store.token_secrets[secret] = item['id']
        rendered = self.store.render('tokens', item)
        rendered['attributes']['token'] = secret
        return 201, {'data': rendered}

    def create_products(self, attributes, relationships):
        return self.store.add('products', {'name': required(attributes, 'name'), 'metadata': {}})

    def create_policies(self, attributes, relationships):
        product = self.store.get('products', related_id(relationships, 'product'))
        return self.store.add('policies', {'name': required(attributes, 'name'),
                                           'maxMachines': attributes.get('maxMachines'),
                                           'metadata': attributes.get('metadata') or {}},
                              product=product['id'])

    def create_entitlements(self, attributes, relationships):
        code = required(attributes, 'code')
        if any(e['attributes']['code'] == code for e in self.store.data['entitlements'].values()):
            raise ApiError(422, 'Unprocessable resource', 'code has already been taken')
        return self.store.add('entitlements', {'name': required(attributes, 'name'), 'code': code, 'metadata': {}})

    def create_licenses(self, attributes, relationships):
        policy = self.store.get('policies', related_id(relationships, 'policy'))
        expiry = attributes.get('expiry')
        if expiry is not None:
            parse_time(expiry)
        key = '-'.join(secrets.token_hex(3).upper() for _ in range(6))
        return self.store.add('licenses', {'name': attributes.get('name'), 'key': key, 'expiry': expiry,
                                           'suspended': False, 'metadata': attributes.get('metadata') or {}},
                              policy=policy['id'])

    def create_machines(self, attributes, relationships):
        s = self.store
        license_item = s.get('licenses', related_id(relationships, 'license'))
        fingerprint = required(attributes, 'fingerprint')
        machines = [m for m in s.data['machines'].values() if m['license'] == license_item['id']]
        if any(m['attributes']['fingerprint'] == fingerprint for m in machines):
            raise ApiError(422, 'Unprocessable resource', 'fingerprint has already been taken for this license')
        limit = s.license_state(license_item)['maxMachines']
        if limit is not None and len(machines) >= limit:
            raise ApiError(422, 'Unprocessable resource', 'machine count has exceeded maximum allowed for license')
        return s.add('machines', {'fingerprint': fingerprint, 'name': attributes.get('name'),
                                  'hostname': attributes.get('hostname'), 'metadata': {}},
                     license=license_item['id'])

    def attach_entitlements(self, license_item, body):
        s = self.store
        data = body.get('data') if isinstance(body, dict) else None
        if not isinstance(data, list):
            raise ApiError(400, 'Bad request', 'the body needs a data array')
        attached = s.license_entitlements.setdefault(license_item['id'], [])
        ids = []
        for ref in data:
            entitlement_id = ref.get('id') if isinstance(ref, dict) else None
            if entitlement_id not in s.data['entitlements']:
                raise ApiError(422, 'Unprocessable resource', 'entitlement ' + str(entitlement_id) + ' was not found')
            if entitlement_id in attached or entitlement_id in ids:
                raise ApiError(422, 'Unprocessable resource', 'entitlement ' + entitlement_id + ' is already attached')
            ids.append(entitlement_id)
        attached.extend(ids)
        stamp = now()
        return 201, {'data': [{'id': str(uuid.uuid4()), 'type': 'license-entitlements',
                               'attributes': {'created': stamp, 'updated': stamp},
                               'relationships': {
                                   'account': s.account_relationship(),
                                   'entitlement': {'data': {'type': 'entitlements', 'id': i}},
                                   'license': {'data': {'type': 'licenses', 'id': license_item['id']}}}}
                              for i in ids]}


class Handler(BaseHTTPRequestHandler):
    keygen = None

    def answer(self):
        url = urlsplit(self.path)
        path = re.sub('/+', '/', url.path)
        try:
            length = int(self.headers.get('Content-Length') or 0)
            raw = self.rfile.read(length) if length else b''
            try:
                body = json.loads(raw) if raw.strip() else None
            except ValueError:
                raise ApiError(400, 'Bad request', 'the body is not valid JSON')
            with self.keygen.lock:
                status, payload = self.keygen.handle(self.command, path, parse_qs(url.query), self.headers, body)
        except ApiError as e:
            status, payload = e.status, {'errors': [{'title': e.title, 'detail': e.detail}]}
        data = b'' if payload is None else json.dumps(payload).encode()
        self.send_response(status)
        if payload is not None:
            self.send_header('Content-Type', 'application/vnd.api+json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_DELETE = answer

    def log_message(self, fmt, *args):
        sys.stderr.write('keygen stand-in: ' + (fmt % args) + '\n')


def main():
    port = int(os.environ.get('NGINX_PORT') or 0)
    if not port:
        sys.exit('NGINX_PORT must be set')
    Handler.keygen = Keygen(ACCOUNT or 'account')
    certs = tempfile.mkdtemp(prefix='keygen-stand-in-')
    cert, key = os.path.join(certs, 'cert.pem'), os.path.join(certs, 'key.pem')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2', '-subj', '/CN=localhost',
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('keygen stand-in listening on https://localhost:%d' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
