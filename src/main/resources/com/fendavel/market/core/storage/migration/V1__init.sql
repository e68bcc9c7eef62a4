-- Fendavel Market schema v1: item templates, orders with their escrow, trades, the mailbox,
-- the operation journal, queued notifications, player locales and meta values.
-- Amounts are minor units, times are epoch milliseconds, players are UUID strings.

CREATE TABLE meta (
    key   TEXT PRIMARY KEY,
    value TEXT NOT NULL
) STRICT;

CREATE TABLE players (
    uuid      TEXT PRIMARY KEY,
    last_name TEXT,
    locale    TEXT
) STRICT;

CREATE TABLE item_templates (
    id           INTEGER PRIMARY KEY,
    material     TEXT    NOT NULL,
    item_bytes   BLOB    NOT NULL,
    data_version INTEGER NOT NULL,
    status       TEXT    NOT NULL DEFAULT 'ACTIVE',
    created_at   INTEGER NOT NULL
) STRICT;

CREATE TABLE item_template_fingerprints (
    fingerprint TEXT PRIMARY KEY,
    template_id INTEGER NOT NULL REFERENCES item_templates (id)
) STRICT;

CREATE TABLE item_template_history (
    id               INTEGER PRIMARY KEY,
    template_id      INTEGER NOT NULL REFERENCES item_templates (id),
    old_bytes        BLOB    NOT NULL,
    old_data_version INTEGER NOT NULL,
    migrated_at      INTEGER NOT NULL
) STRICT;

CREATE TABLE orders (
    id           INTEGER PRIMARY KEY,
    owner_uuid   TEXT    NOT NULL,
    side         TEXT    NOT NULL,
    template_id  INTEGER NOT NULL REFERENCES item_templates (id),
    unit_price   INTEGER NOT NULL,
    qty_total    INTEGER NOT NULL,
    qty_filled   INTEGER NOT NULL DEFAULT 0,
    escrow_money INTEGER NOT NULL DEFAULT 0,
    status       TEXT    NOT NULL,
    seq          INTEGER NOT NULL UNIQUE,
    origin_op_id TEXT,
    created_at   INTEGER NOT NULL,
    updated_at   INTEGER NOT NULL,
    expires_at   INTEGER
) STRICT;

CREATE INDEX orders_owner_status ON orders (owner_uuid, status);
CREATE INDEX orders_status_seq ON orders (status, seq);

CREATE TABLE order_events (
    id       INTEGER PRIMARY KEY,
    order_id INTEGER NOT NULL REFERENCES orders (id),
    type     TEXT    NOT NULL,
    qty      INTEGER NOT NULL,
    ref_id   INTEGER,
    at       INTEGER NOT NULL
) STRICT;

CREATE INDEX order_events_order ON order_events (order_id);

CREATE TABLE trades (
    id            INTEGER PRIMARY KEY,
    template_id   INTEGER NOT NULL REFERENCES item_templates (id),
    buy_order_id  INTEGER NOT NULL REFERENCES orders (id),
    sell_order_id INTEGER NOT NULL REFERENCES orders (id),
    buyer_uuid    TEXT    NOT NULL,
    seller_uuid   TEXT    NOT NULL,
    qty           INTEGER NOT NULL,
    unit_price    INTEGER NOT NULL,
    executed_at   INTEGER NOT NULL
) STRICT;

CREATE INDEX trades_buyer ON trades (buyer_uuid, executed_at);
CREATE INDEX trades_seller ON trades (seller_uuid, executed_at);

CREATE TABLE mailbox (
    id          INTEGER PRIMARY KEY,
    owner_uuid  TEXT    NOT NULL,
    kind        TEXT    NOT NULL,
    template_id INTEGER REFERENCES item_templates (id),
    qty         INTEGER NOT NULL,
    amount      INTEGER NOT NULL,
    reason      TEXT    NOT NULL,
    source_type TEXT    NOT NULL,
    source_ref  TEXT    NOT NULL,
    status      TEXT    NOT NULL,
    claim_op_id TEXT,
    version     INTEGER NOT NULL DEFAULT 0,
    created_at  INTEGER NOT NULL,
    updated_at  INTEGER NOT NULL
) STRICT;

CREATE INDEX mailbox_owner_status ON mailbox (owner_uuid, status);

CREATE TABLE notifications (
    id           INTEGER PRIMARY KEY,
    player_uuid  TEXT    NOT NULL,
    message_key  TEXT    NOT NULL,
    args         TEXT    NOT NULL,
    created_at   INTEGER NOT NULL,
    delivered_at INTEGER
) STRICT;

CREATE INDEX notifications_pending ON notifications (player_uuid, delivered_at);

CREATE TABLE journal (
    op_id               TEXT PRIMARY KEY,
    type                TEXT    NOT NULL,
    player_uuid         TEXT    NOT NULL,
    state               TEXT    NOT NULL,
    template_id         INTEGER,
    qty                 INTEGER,
    qty_effective       INTEGER,
    unit_price          INTEGER,
    amount              INTEGER,
    mailbox_id          INTEGER,
    order_id            INTEGER,
    quarantine_reason   TEXT,
    observed_marker_qty INTEGER,
    attempts            INTEGER NOT NULL DEFAULT 0,
    created_at          INTEGER NOT NULL,
    updated_at          INTEGER NOT NULL,
    resolution          TEXT,
    resolved_qty        INTEGER,
    resolved_by         TEXT,
    resolved_at         INTEGER
) STRICT;

CREATE INDEX journal_state ON journal (state, created_at);
CREATE INDEX journal_player_state ON journal (player_uuid, state);
