-- The rates read by CurrencyServer: one FROM_CURRENCY buys CONVERSION_RATE of TO_CURRENCY.
-- Run on every new connection, so it only creates what is missing and merges the rows.
CREATE TABLE IF NOT EXISTS CURRENCYRATES (
	FROM_CURRENCY VARCHAR(3) NOT NULL,
	TO_CURRENCY VARCHAR(3) NOT NULL,
	CONVERSION_RATE DOUBLE PRECISION NOT NULL,
	PRIMARY KEY (FROM_CURRENCY, TO_CURRENCY)
);
MERGE INTO CURRENCYRATES VALUES
	('GBP', 'USD', 1.27), ('USD', 'GBP', 0.79),
	('GBP', 'EUR', 1.17), ('EUR', 'GBP', 0.85),
	('USD', 'EUR', 0.92), ('EUR', 'USD', 1.09),
	('GBP', 'CHF', 1.12), ('CHF', 'GBP', 0.89);
