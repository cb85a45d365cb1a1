package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

//	Certificates utility class
public class X509Certificates
{
	/**
	 * Used for the JKS key entry, for the keystore, and on the openssl and keytool command lines.
	 * Every keystore made here therefore opens with it.
	 */
	private static final String PWD_STRING = "hsycopass";
	private static final char[] PWD = PWD_STRING.toCharArray();
	private static final int RSA_KEY_LENGTH = 2048;
	/**
	 * Relative to the working directory. importCert also hard-codes "raldabex.cert/" in its shell
	 * command, so the two must match.
	 */
	private static final File CERT_DIR = new File( "./raldabex.cert" );

	static
	{
		// Registers the provider so that the "BC" lookups below succeed.
		Security.addProvider( new BouncyCastleProvider());
	}

	/**
		Generate a self-signed certificate using the specified CN
		@param cn specified CN (name or IP address)
		@return 0 if ok, -1 if error
	*/
	static int generateSelfSignedCert( String cn )
	{
		// The old keystore is removed first, so a failed generation leaves no keystore behind.
		try { new File( "raldabex.keys" ).delete(); } catch( Exception e ) { }
		Date validityBeginDate = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		// 10000L forces long arithmetic, because 10000 days is 864,000,000,000 ms, which is beyond
		// the int range. The validity starts one day (86,400,000 ms) back.
		Date validityEndDate = new Date(System.currentTimeMillis() + 10000L * 24 * 60 * 60 * 1000);

		try
		{
			// Generate the RSA Keypair
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( "RSA", "BC" );
			keyPairGenerator.initialize( RSA_KEY_LENGTH, new SecureRandom() );
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			// Generate the X509 Certificate
			X509V3CertificateGenerator  certGen = new X509V3CertificateGenerator();
			X500Principal               dName = new X500Principal( "CN= " + cn + ", OU=Server, O=Example Org, L=Example City, S=Example State, C=IT" );

			certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
			certGen.setSubjectDN(dName);
			certGen.setIssuerDN(dName); // use the same

			certGen.setNotBefore(validityBeginDate);
			certGen.setNotAfter(validityEndDate);

			certGen.setPublicKey(keyPair.getPublic());
			certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
			// End-entity certificate limited to server authentication. All three extensions are
			// marked critical.
			certGen.addExtension( X509Extensions.BasicConstraints, true, new BasicConstraints(false));
			certGen.addExtension( X509Extensions.KeyUsage, true, new KeyUsage( KeyUsage.digitalSignature | KeyUsage.keyEncipherment ));
			certGen.addExtension( X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage( KeyPurposeId.id_kp_serverAuth ));

			// extract the private key, sign the certificate and store in keystore
			X509Certificate cert = certGen.generateX509Certificate( keyPair.getPrivate(), "BC" );
			KeyStore privateKS = KeyStore.getInstance( "JKS" );
			privateKS.load( null, PWD );
			// checkCert and getSelfSignedPem look the certificate up under this alias, and
			// importCert uses the same -name.
			privateKS.setKeyEntry( "raldabex", keyPair.getPrivate(), PWD, new Certificate[]{ cert });
			FileOutputStream fos = new FileOutputStream( "raldabex.keys" );
			privateKS.store( fos, PWD );
			fos.close();

			return 0;
		}
		catch( Exception e )
		{
			raldabex.errorLog( "SELF SIGNED CERTIFICATE GENERATION EXCEPTION: " + e.getLocalizedMessage() );
			return -1;
		}
	}

	/**
		Import certificates given the specified CN
		@param cn CN
		@return 1 if ok, 0 if no valid certificate files found, -1 if error, -2 if wrong CN
	*/
	static int importCert( String cn )
	{
		// Returns 0 unless ca_bundle.crt, certificate.crt and private.key are all readable in
		// CERT_DIR.
		File caCertFile = new File( CERT_DIR, "ca_bundle.crt" );
		File certFile = new File( CERT_DIR, "certificate.crt" );
		File privateKeyFile = new File( CERT_DIR, "private.key" );
		File tempKeystoreFile = new File( CERT_DIR, "temp.p12" );
		File raldabexKeystoreFile = new File( CERT_DIR, "raldabex.keys" );

		try
		{
			//	Check for valid certificate files
			if( !caCertFile.canRead() || !certFile.canRead() || !privateKeyFile.canRead() )
				return 0;

			//	Run the command to import the certificate
			String[] commandArgs = new String[]
			{
				"sh",
				"-c",
				"cat raldabex.cert/certificate.crt raldabex.cert/ca_bundle.crt | openssl pkcs12 -export -inkey raldabex.cert/private.key -name raldabex -password pass:" + PWD_STRING + " -out raldabex.cert/temp.p12 && " +
				"keytool -noprompt -importkeystore -alias raldabex -srckeystore raldabex.cert/temp.p12 -srcstoretype PKCS12 -destkeystore raldabex.cert/raldabex.keys -deststoretype JKS -srcstorepass " + PWD_STRING + " -deststorepass " + PWD_STRING
			};

			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec( commandArgs );
			BufferedReader brerr = new BufferedReader( new InputStreamReader( proc.getErrorStream()));
			BufferedReader brout = new BufferedReader( new InputStreamReader( proc.getInputStream()));

			String s;
			// The child's output is read to the end before waitFor. Success is judged by checkCert
			// on the produced keystore, not by the exit status.
			if( Configuration.verboseLog )
			{
				while(( s = brerr.readLine()) != null )
					raldabex.messageLog( "CERT[E]: " + s );
				while(( s = brout.readLine()) != null )
					System.out.println( "CERT[O]:" + s );
			}
			else
			{
				while( brerr.readLine() != null ) { }
				while( brout.readLine() != null ) { }
			}

			proc.waitFor();
			brerr.close();
			brout.close();

			//	Check the imported certificate
			if( !checkCert( raldabexKeystoreFile, cn ))
				return -2;

			//	If everything has been done ok remove old certificates directory
			raldabexKeystoreFile.renameTo( new File( "raldabex.keys" ));
			// The keystore has already been moved out to the working directory, so deleting the
			// directory removes only the source files.
			FileServer.delete( CERT_DIR.getPath(), true );

			return 1;
		}
		catch( Exception e )
		{
			raldabex.errorLog( "CERTIFICATE IMPORT EXCEPTION: " + e.getLocalizedMessage() );
			return -1;
		}
		finally
		{
			//	Always try to delete the temp files
			FileServer.delete( tempKeystoreFile.getPath() );
			// After a success this file has already been moved. After -1 or -2, the source files
			// stay in CERT_DIR.
			FileServer.delete( raldabexKeystoreFile.getPath() );
		}
	}

	/**
		Get the self-signed certificate in pem format in a string.
		@return the self-signed certificate in pem format or null if any error
	*/
	static String getSelfSignedPem()
	{
		StringWriter sw = new StringWriter();

		try
		{
			//	Get certificate from keystore
			KeyStore ks = KeyStore.getInstance( "JKS" );
			ks.load( new FileInputStream( "raldabex.keys" ), PWD );
			X509Certificate cert = (X509Certificate)ks.getCertificate( "raldabex" );

			//	Write certificate in pem format
			PEMWriter pemWriter = new PEMWriter( sw );
			pemWriter.writeObject( cert );
			pemWriter.flush();
			pemWriter.close();
			
			String s = sw.toString();
			// Returns null when the keystore or alias is missing, or when nothing was written.
			return s.length() > 0 ? s : null;
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
		Check the certificate
		@param cn CN
		@return true if certid certificate is available and CN matches.
	*/
	static boolean checkCert( String cn )
	{
		return checkCert( new File( "raldabex.keys" ), cn );
	}

	/**
		Check the certificate
		@param keystore keystore file
		@param cn CN of the certificate
		@return true if certid certificate is available and CN matches.
	*/
	private static boolean checkCert( File keystore, String cn )
	{
		try
		{
			KeyStore ks = KeyStore.getInstance( "JKS" );
			char[] kspwd = PWD_STRING.toCharArray();
			ks.load( new FileInputStream( keystore ), kspwd );
			X509Certificate cert = (X509Certificate)ks.getCertificate( "raldabex" );

			// Case-insensitive substring search of the subject DN text. A missing file or alias
			// throws, and the method returns false.
			String dn = cert.getSubjectDN().toString().toLowerCase();
			if( dn.indexOf( ("cn=" + cn).toLowerCase() ) >= 0 )
				return true;
		}
		catch( Exception e )
		{
		}

		return false;
	}
}
