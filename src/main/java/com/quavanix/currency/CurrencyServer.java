/*
 * Publishes a JAX-WS document-style SOAP service whose two operations read exchange rates from a
 * CURRENCYRATES table through ConnectionFactory. instanceMain reads host and port from
 * currency.properties and fills in defaults. It then hands them to startService, which publishes a
 * CurrencyConverter under /currencyconverter, probes the database once and logs the listening and
 * WSDL addresses. Each operation opens its own connection per request and closes it in finally. It
 * reports a null argument as MissingArgumentException and turns any exception inside its query
 * block into ConvertCurrencyException.
 */
package com.quavanix.currency;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.swing.JOptionPane;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebFault;
import javax.xml.ws.WebServiceRef;

public class CurrencyServer {
	
	/**
	 * Carries no message. The operations throw it only after logging, so the console holds the
	 * only description of what failed.
	 */
	@WebServiceRef
	public static class ConvertCurrencyException extends Exception {
		private static final long serialVersionUID = 1L;
	} 
	
	/**
	 * With document-style binding, each operation's parameters travel as child elements of an
	 * element named after the operation, which is the shape the client builds by hand.
	 */
	@WebService
	@SOAPBinding(style=SOAPBinding.Style.DOCUMENT)
	public static class CurrencyConverter {
		
		/**
		 * The String form carries the name of the missing argument, and the no-argument form
		 * supplies a generic message.
		 */
		@WebFault(name="MissingArgumentFault")
		public class MissingArgumentException extends  Exception {
			public MissingArgumentException() {
				super( "Missing required argument" );
			}
			private static final long serialVersionUID = -6053621853993181689L;
			public MissingArgumentException( String missingArgName ) {
				super( "Missing the following argument: " + missingArgName );
			}
		}
		
		/**
		 * Returns rows of [code, symbol, rate as text], with the source currency first at rate
		 * 1.0. For example, fromCurrency GBP with one table row (USD, 1.27) gives [[GBP, GBP's
		 * default-locale symbol, 1.0], [USD, $, 1.27]].
		 */
		@WebMethod(operationName="currencyList", action="currencylist")
		public String[][] currencyList(String fromCurrency) throws MissingArgumentException, ConvertCurrencyException {
			
			if ( null == fromCurrency ) {
				// The fault names the argument arg0 rather than fromCurrency.
				throw new MissingArgumentException("arg0");
			}
			System.out.println("List currencies for which conversion is known.");
			Connection connection = null;
			List<String[]> codes = new ArrayList<String[]>(); 
			try {
				connection = ConnectionFactory.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT TO_CURRENCY, CONVERSION_RATE FROM CURRENCYRATES WHERE FROM_CURRENCY = ?");
				statement.setString(1, fromCurrency);
				statement.execute();
				ResultSet rs = statement.getResultSet();

				// Add source currency first w/ multiplier of 1.0
				Currency c = Currency.getInstance(fromCurrency);
				String[] currLocal = {fromCurrency, c.getSymbol(), "1.0"};
				codes.add(currLocal);
				while (rs.next()) {
					String currencyCode = rs.getString(1);
					c = Currency.getInstance(currencyCode);
					String currSymbol = "";
					// These three codes take their symbol from their home locale, for example $
					// for USD, rather than a form that depends on the JVM's default locale.
					if (currencyCode.equals("USD"))  currSymbol = c.getSymbol(Locale.US);
					else if (currencyCode.equals("EUR")) currSymbol = c.getSymbol(Locale.FRANCE);
					else if (currencyCode.equals("GBP")) currSymbol = c.getSymbol(Locale.UK);
					else currSymbol = c.getSymbol();
					String[] curr = {currencyCode, currSymbol, rs.getString(2)};
					codes.add(curr);     
				}
			} catch (Exception ex) {
				System.out.println("Error retrieving list of currencies. Please check the database connection details.");
				throw new ConvertCurrencyException();
			} finally {
				// Always make sure connections are closed to avoid "connection leaks"
				if (connection != null)
					try {
						connection.close();
					} catch (Exception e) {}
			}
			// The array is sized to the list, so toArray fills it and returns it. With no matching
			// rows, only the source row is returned.
			return codes.toArray(new String[codes.size()][3]);
		}

		
		/**
		 * Returns fromValue times the stored rate, and a missing rate row yields 0 rather than a
		 * fault. For example, fromValue 100 with a stored rate of 1.25 gives 125.0.
		 */
		@WebMethod(operationName="convertCurrency", action="currencyconverter")
		public double convertCurrency(@WebParam(name = "fromCurrency") String fromCurrency,
									  @WebParam(name = "toCurrency") String toCurrency,
									  @WebParam(name = "fromValue") Double fromValue) 
				throws ConvertCurrencyException, MissingArgumentException {

			String errorMsg = "";
			// The checks run in parameter order, so only the first null argument is reported;
			// fromValue is a boxed Double, so a missing element reaches here as null.
			if( null == fromCurrency ) {
				errorMsg = "fromCurrency";
			} else if ( null == toCurrency ) {
						errorMsg = "toCurrency";
			} else if ( null == fromValue ) {
				errorMsg = "fromValue";
			}

			if ( !errorMsg.isEmpty() ) {
				throw new MissingArgumentException( errorMsg );
			}
			
			Connection connection = null;
			try {
				System.out.println("REQUEST: [fromCurrency: '" + fromCurrency + "', toCurrency: '" + toCurrency + "', fromValue: '" + fromValue + "']");		

				Double conversionRate = 0D;
				connection = ConnectionFactory.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT CONVERSION_RATE FROM CURRENCYRATES WHERE FROM_CURRENCY = ? AND TO_CURRENCY = ?");
				statement.setString(1, fromCurrency);
				statement.setString(2, toCurrency);
				statement.execute();
				ResultSet rs = statement.getResultSet();
				if (rs.next()) {
					// The rate is read as text and parsed, so a non-numeric stored value throws
					// and becomes ConvertCurrencyException. Only the first matching row is used.
					conversionRate = Double.valueOf(rs.getString(1));
				}
				rs.close();
				
				double convertedCurrency = fromValue * conversionRate;
				
				System.out.println("RESPONSE: [convertedCurrency: '" +convertedCurrency+ "']");

				System.out.println("Response String: ");
				return convertedCurrency;
				
				
			} catch (Exception e) {
				System.out.println("Failed to convert currency. Please check the database connection details");
				// Database failures reach the caller as a fault, not as a result of 0.
				throw new ConvertCurrencyException();
			} finally {
				// Always make sure connections are closed to avoid "connection leaks"
				if (connection != null)
					try {
						connection.close();
					} catch (Exception e) {
					}
			}
		}
	}
	
	/**
	 * Holds the published endpoint, or null when publishing failed or was skipped.
	 */
	private Endpoint publishedEndpoint = null;

	private void startService(String host, int portNumber) {
		
		// Only publish the service when a valid port number was given
		if (portNumber >= 0) {
			String endpoint = String.format("%s:%d/currencyconverter%n", host, portNumber);
			System.out.println(String.format("Endpoint: %s", endpoint));
			CurrencyConverter service = new CurrencyConverter();
			try {
				publishedEndpoint = Endpoint.publish(endpoint, service);
				// The host is parsed again only to resolve a name for the log lines below. A
				// failure here still lands in the outer catch, which clears publishedEndpoint.
				URL url = new URL(host);
				InetAddress ina = InetAddress.getByName(url.getHost());
				String hostName = ina.getHostName();
				
				// Try to connect to the database to ensure it's available for requests
				try (Connection connection = ConnectionFactory.getConnection();
						PreparedStatement statement = connection.prepareStatement("SELECT TO_CURRENCY, CONVERSION_RATE FROM CURRENCYRATES")) {
					statement.execute();
				} catch (Exception e) {
					System.out.println("Database not available. Please check the database connection details.");
				}
				
				System.out.printf("Listening on http://%s:%d/currencyconverter%n", hostName, portNumber);
				System.out.printf("WSDL available on http://%s:%d/currencyconverter?wsdl%n", hostName, portNumber);

			} catch (Exception e) {
				e.printStackTrace();
		        // Shown with no parent because the server has no window of its own.
		        JOptionPane.showMessageDialog(null,
		                String.format("Could not open port: %s", e.getMessage()),
		                "Error", JOptionPane.ERROR_MESSAGE);
				publishedEndpoint = null;
			}
		}
	}
	public void instanceMain(String[] args) {
		// The file is opened relative to the working directory.
		String configFile = "currency.properties";
		String host = "";
		String port = "";
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(configFile)) {
			prop.load(in);
			host = prop.getProperty("host");
			port = prop.getProperty("port");
		} catch (Exception ex) {
			System.out.println("currency.properties file not found, defaults will be used.");
		} finally {
			if (host == null || host.length() == 0) {
				try {
					host = "http://" + InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					if (host == null || host.length() == 0)
						host = "http://0.0.0.0";
				} finally {
					if (host == null || host.length() == 0)
						host = "http://0.0.0.0";
				}
			}
			if (port == null || port.length() == 0) {
				port = "8086";
			}
		}
		System.out.println(String.format("Host: %s,  Port: %s", host, port));
		// The port must be a decimal integer, or parseInt throws before anything is published.
		startService(host, Integer.parseInt(port));
	}

	public static void main(String[] args) {
		new CurrencyServer().instanceMain(args);
	}
}
