package com.quavanix.currency;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the currency rates database named by the "db.url" setting in
 * currency.properties, or to the bundled in-memory H2 database when there is none.
 */
public class ConnectionFactory {

	public static Connection getConnection() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory data between connections; INIT reruns the script
		// on every connect.
		String url = "jdbc:h2:mem:currency;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:currencyrates.sql'";
		Properties prop = new Properties();
		// A missing or unreadable file keeps the default URL.
		try (FileInputStream in = new FileInputStream("currency.properties")) {
			prop.load(in);
			url = prop.getProperty("db.url", url);
		} catch (Exception ex) {}
		return DriverManager.getConnection(url);
	}
}
