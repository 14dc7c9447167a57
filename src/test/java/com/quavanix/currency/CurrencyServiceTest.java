/*
 * Starts the server in-process before any test runs, then exercises it three ways: it fetches the
 * WSDL, posts hand-built SOAP envelopes, and drives the Swing client's window. The SOAP tests
 * share the static address. For those tests, call builds each request and parses whatever the
 * server returns into a DOM document, and the tests then read the result or fault elements by tag
 * name.
 */
package com.quavanix.currency;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Starts the server once, as its main does, from the shipped currency.properties (port 8088), and
 * calls it over HTTP and through the client's window.
 */
public class CurrencyServiceTest {

	private static String address;

	@BeforeClass
	public static void startServer() throws Exception {
		new CurrencyServer().instanceMain(new String[0]);
		// Built from the local host name and port 8088 from the shipped properties; every request
		// in the class goes to this address.
		address = "http://" + InetAddress.getLocalHost().getHostName() + ":8088/currencyconverter";
	}

	@Test
	public void publishesWsdl() throws Exception {
		try (InputStream in = new URL(address + "?wsdl").openStream()) {
			assertTrue(new String(in.readAllBytes(), UTF_8).contains("<operation name=\"convertCurrency\">"));
		}
	}

	@Test
	public void convertCurrency() throws Exception {
		// With the script's GBP-to-USD rate of 1.27, 100 GBP gives 127.0.
		assertEquals("127.0", convert("<fromCurrency>GBP</fromCurrency><toCurrency>USD</toCurrency><fromValue>100</fromValue>")
				.getElementsByTagName("return").item(0).getTextContent());
		// Leaving out toCurrency makes the server answer with a SOAP fault whose faultstring names
		// the missing element.
		assertTrue(convert("<fromCurrency>GBP</fromCurrency><fromValue>100</fromValue>")
				.getElementsByTagName("faultstring").item(0).getTextContent().contains("toCurrency"));
		// No JPY rows in the script: the rate stays 0.
		assertEquals("0.0", convert("<fromCurrency>GBP</fromCurrency><toCurrency>JPY</toCurrency><fromValue>100</fromValue>")
				.getElementsByTagName("return").item(0).getTextContent());
	}

	@Test
	public void currencyListStartsWithTheSourceCurrency() throws Exception {
		NodeList rows = call("currencylist", "currencyList", "<arg0>GBP</arg0>").getElementsByTagName("return");
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < rows.getLength(); i++) {
			listed.add(rows.item(i).getTextContent());
		}
		// The source currency is listed first at rate 1.0; the order of the rest isn't fixed, so
		// they are compared as a set.
		assertEquals("GBP£1.0", listed.get(0));
		assertEquals(Set.of("USD$1.27", "EUR€1.17", "CHFCHF1.12"), new HashSet<String>(listed.subList(1, listed.size())));
	}

	@Test(timeout = 30000)
	public void clientButtonShowsConvertedValue() throws Exception {
		CurrencyClient.main(new String[0]);
		List<JTextField> fields = new ArrayList<JTextField>();
		List<JButton> buttons = new ArrayList<JButton>();
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame instanceof JFrame) {
				// Only the first component of each visible JFrame's content pane is searched, so
				// the fields and button must sit directly inside that one container.
				for (Component c : ((Container) ((JFrame) frame).getContentPane().getComponent(0)).getComponents()) {
					if (c instanceof JTextField) fields.add((JTextField) c);
					if (c instanceof JButton) buttons.add((JButton) c);
				}
			}
		}
		// Fields in window order: host, port, fromCurrency, toCurrency, fromValue, result.
		SwingUtilities.invokeAndWait(() -> {
			// The field edits and the click run on the event dispatch thread, as Swing components
			// require.
			fields.get(2).setText("EUR");
			fields.get(3).setText("GBP");
			fields.get(4).setText("10");
			buttons.get(0).doClick();
		});
		assertEquals("8.5", fields.get(5).getText());
	}

	/**
	 * Sends the given child elements to convertCurrency with the converter's SOAPAction.
	 */
	private static Document convert(String args) throws Exception {
		return call("currencyconverter", "convertCurrency", args);
	}

	private static Document call(String action, String operation, String args) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The action is sent quoted and is passed separately from the operation name, for example
		// "currencylist" for the currencyList operation.
		http.setRequestProperty("SOAPAction", "\"" + action + "\"");
		http.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation
				+ " xmlns:ns=\"http://currency.quavanix.com/\">" + args + "</ns:" + operation + "></S:Body></S:Envelope>").getBytes(UTF_8));
		// Error replies such as SOAP faults are read from the error stream, because getInputStream
		// throws on error status codes.
		InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
