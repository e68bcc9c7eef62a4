-- Fendavel Market schema v2: fees. A sell order keeps the seller tax rate (basis points) it was
-- placed with, a buy order the creation fee it paid, and each trade the tax kept from the seller.

ALTER TABLE orders ADD COLUMN seller_tax_bps INTEGER NOT NULL DEFAULT 0;
ALTER TABLE orders ADD COLUMN creation_fee INTEGER NOT NULL DEFAULT 0;
ALTER TABLE trades ADD COLUMN tax INTEGER NOT NULL DEFAULT 0;
