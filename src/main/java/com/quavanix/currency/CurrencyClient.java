/*
 * Runs a Swing form that sends one currency conversion request to a SOAP service and shows the
 * answer. setupGui builds the form and wires the button to convertCurrency. convertCurrency reads
 * the host and port fields at call time, builds and posts the SOAP request, and pulls out the text
 * of the response's return element. The input fields are state shared between the form and the
 * request code. Every request and response is pretty-printed to standard output through
 * getSOAPMessageAsString, and a failed request ends in an error popup and an empty result.
 */
package com.quavanix.currency;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class CurrencyClient {
	private static final long serialVersionUID = 1L;
	
	private JFrame frame;
	private JPanel panel;
	
	private JTextField tfHost;
	private JTextField tfPort;
	private JTextField tffromCurrency;
	private JTextField tftoCurrency;
	private JTextField tffromValue;
	
	private JTextField tfResult;
	
	private JButton btnEquals;
	
	private void setupGui() {

		// Create the swing frame and panel to put the controls on
		frame = new JFrame("Currency Conversion Test Client");
		// The frame holds one panel in its centre. The panel's GridLayout has zero rows and two
		// columns, so it grows one row for each label and field pair added below, and the order of
		// the add calls sets the on-screen order.
		frame.setLayout(new BorderLayout(10,10));
		panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		frame.add(panel, BorderLayout.CENTER);
		panel.setLayout(new GridLayout(0, 2, 10, 10));

		// Default the host field to the local host name
		String host;
		try {
			// Falls back to localhost when the local name cannot be resolved; the field stays
			// editable, so the user can point the client at another machine.
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			host = "localhost";
			System.out.println("Unable to identify system host name, using "+host+" instead.");
		}
			
		panel.add(new JLabel("Host Adapter"));
		tfHost = new JTextField(host);
		panel.add(tfHost);
		
		panel.add(new JLabel("Port Number"));
		// The port is only read when the button is pressed, so an edit takes effect on the next
		// request.
		tfPort = new JTextField("8088", 10);
		panel.add(tfPort);

		panel.add(new JLabel("fromCurrency"));
		tffromCurrency = new JTextField("GBP", 10);
		panel.add(tffromCurrency);
		
		panel.add(new JLabel("toCurrency"));
		tftoCurrency = new JTextField("USD", 10);
		panel.add(tftoCurrency);
		
		panel.add(new JLabel("fromValue"));
		tffromValue = new JTextField("100", 10);
		panel.add(tffromValue);
		
		panel.add(new JLabel("Call webservice:"));
		btnEquals = new JButton("Convert Value");
		btnEquals.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The SOAP call runs on the event dispatch thread, so the form stays unresponsive
				// until the call returns or fails. An empty string from a failed call clears the
				// result field.
				tfResult.setText(convertCurrency(tffromCurrency.getText(), tftoCurrency.getText(), tffromValue.getText()));
			}
		});
		
		panel.add(btnEquals);
		
		//-----------------------------------------------------------------------------------------------------------
		// Result Display
		// The field to display the result returned by the web service
		panel.add(new JLabel("Result:"));
		// Created after the listener that writes to it, which works because the listener only runs
		// on a click, after setupGui has finished.
		tfResult = new JTextField("0", 10);
		tfResult.setEditable(false);
		panel.add(tfResult);

		// Closing the window ends the JVM, and pack sizes the frame to the grid before it is
		// shown.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}
	public void instanceMain(String[] args) {
		setupGui();
	}

	public static void main(String[] args) {
		new CurrencyClient().instanceMain(args);
	}

	/**
	 * Returns the converted value as the text the service sent back, or an empty string when any
	 * step fails. The three arguments are sent as raw text with no checking, so validation is left
	 * to the service.
	 */
	private String convertCurrency( String fromCurrency, String toCurrency, String fromValue) {
		String convertedValue = "";
		SOAPConnection connection = null;
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			connection = soapConnectionFactory.createConnection();

			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();

			// Setup soapAction in the HTTP header
			MimeHeaders mimeHeader = message.getMimeHeaders();
			// The quoted action name matches the action declared on the server's convertCurrency
			// operation.
			mimeHeader.setHeader("SOAPAction", "\"currencyconverter\"");

			// The SOAP header does not appear to be needed so remove it
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			header.detachNode();

			//-----------------------------------------------------------------------------------------------------------
			// The method name and namespace
			QName bodyName = new QName("http://currency.quavanix.com/",
					"convertCurrency", "ns");
			// Yields an ns:convertCurrency element bound to the service namespace. The three
			// argument children below are added without a namespace, matching the plain
			// fromCurrency, toCurrency and fromValue parameter names.
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);

			// The first argument
			QName fromCurrencyName = new QName("fromCurrency");
			SOAPElement arg0 = bodyElement.addChildElement(fromCurrencyName);
			arg0.addTextNode(fromCurrency);

			// The second argument
			QName toCurrencyName = new QName("toCurrency");
			SOAPElement arg1 = bodyElement.addChildElement(toCurrencyName);
			arg1.addTextNode(toCurrency);

			// The third argument
			QName fromValueName = new QName("fromValue");
			SOAPElement arg2 = bodyElement.addChildElement(fromValueName);
			arg2.addTextNode(fromValue);

			// The URL to send the message to
			URL endpoint = new URL("http://"+tfHost.getText()+":"+tfPort.getText()+"/currencyconverter");
			System.out.println("URL to call is:"+endpoint.toString());

			System.out.println("Outgoing Message:");
			System.out.println(getSOAPMessageAsString(message));
			System.out.println();

			// This is a blocking send. A refused connection or an error reply surfaces as an
			// exception and is handled by the catch block below.
			SOAPMessage response = connection.call(message, endpoint);

			System.out.println("Incoming Response: ");
			System.out.println(getSOAPMessageAsString(response));
			System.out.println();

			// in package javax.xml.soap
			SOAPBody soapBody = response.getSOAPBody();
			QName responseName = new QName(
					"http://currency.quavanix.com/", "convertCurrencyResponse",
			"ns");

			// Only the first matching response element is read. If there is none, next throws and
			// the popup path runs.
			Iterator iterator = soapBody.getChildElements(responseName);
			// SOAPBodyElement in package javax.xml.soap
			bodyElement = (SOAPBodyElement) iterator.next();
			Node responseElement = bodyElement.getFirstChild();
			// Skips whitespace text nodes and any other elements until it reaches the child named
			// return. If no such child exists, getNextSibling yields null and the loop test
			// throws, which again ends in the popup.
			while (responseElement.getNodeType() == Node.TEXT_NODE
					|| !responseElement.getNodeName().equals("return")) {
				responseElement = responseElement.getNextSibling();
			}

			// The value is the first child of return, normally its text node, so a result of 127.0
			// comes back as that string.
			convertedValue = responseElement.getFirstChild().getTextContent();
			System.out.println("The total is " + convertedValue);

		} catch (Exception e) {
			showPopup("There is a problem communicating with the web service\n please ensure it is active and that the details are correct.");
			System.out.print(e.getMessage());
			e.printStackTrace();
		} finally {
			// Always close the connection, whether or not the call succeeded
			if (connection != null)
				try {
					// Close failures are ignored so they cannot replace the result or the earlier
					// error.
					connection.close();
				} catch (Exception e) {}
		}
		return convertedValue;
	}

	// A popup box for displaying errors to the user
	private void showPopup(String msg) {
		// Parented to the frame, so the dialog is placed relative to it and blocks it until
		// dismissed.
		JOptionPane.showMessageDialog(frame, msg, "frequentFlyer Error",
				JOptionPane.ERROR_MESSAGE);
	}

	// Convenience method that pretty prints an outgoing or incoming SOAP message
	public static String getSOAPMessageAsString(SOAPMessage soapMessage){
		try{
			// Serialises the envelope through an identity Transformer with two-space indentation.
			// On failure it returns null instead of throwing, so the caller's println prints null.
			TransformerFactory tff =TransformerFactory.newInstance();
			Transformer tf = tff.newTransformer();
			// Set formatting
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			// This indent-amount key is read by Apache Xalan-derived transformers, including the
			// JDK's built-in one.
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Source sc = soapMessage.getSOAPPart().getContent();
			ByteArrayOutputStream streamOut= new ByteArrayOutputStream();
			StreamResult result=new StreamResult(streamOut);
			tf.transform(sc, result);
			// Bytes are decoded with the platform default charset.
			return streamOut.toString();
		}
		catch(Exception e){
			System.out.println("Exception in getSOAPMessageAsString "+e.getMessage());
			return null;
		}
	}
}
