/*
 * Walks a configured folder and, for each file, either verifies a signature through
 * CashPoolerCrypto or signs it, then sorts the input into an archive or error folder. Folder paths
 * come from location.properties through ConfigPropertyLoader. processFiles keeps those paths in
 * static fields filled by setPropertyStrings, while signFiles and processFilesBase64Encoded read
 * them into local variables of the same names. Each verification's elapsed time is logged and
 * appended as a CSV line through writeToFile. main builds an instance, which registers the Bouncy
 * Castle provider, runs the keystore check in testCypher and then runs the Base64 verification
 * pass.
 */
package fr.draririo.dsit.dsign;

import fr.draririo.dsit.crypto.CashPoolerCrypto;
import fr.draririo.dsit.utils.ConfigPropertyLoader;
import fr.draririo.dsit.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class DigitalSignature {
	
     private final static Logger LOGGER = Logger.getLogger(DigitalSignature.class);
     private static final int ARGUMENT_MISSING=1;
     /**
      * Process exit code used by validatePropertiesFile and the inline checks when
      * location.properties cannot be loaded.
      */
     private static final int FILENOTFOUND=2;  
     private static final String CONFIG_PROPERTIES="location.properties";
     private static final String report_file = ".\\Resources\\OUT\\PERF_REPORT.csv";  
     /**
      * Relative to the JVM working directory; writeToFile creates it on first use and then appends
      * one line per verified file.
      */
     private static final String report_file_MILI = "Resources/OUT/PERF_REPORT_MILLI.csv";  
     /**
      * These four static folders are filled only by setPropertyStrings, so only processFiles reads
      * them; signFiles and processFilesBase64Encoded declare locals with the same names that
      * shadow them.
      */
     private static String workFolder=""; // contains the files to process
     private static String errorFolder="";
     private static String archiveFolder="";
     private static String outFolder="";
  
	public  DigitalSignature(){
		// Registering the provider lets the "BC" lookup in signFiles resolve; without it
		// CertificateFactory.getInstance throws NoSuchProviderException. A second instance adds
		// nothing, because Security.addProvider skips a provider name that is already installed.
		Security.addProvider(new BouncyCastleProvider());
		
	}
	
	
	   /**
	    * Appends msg as one record, e.g. "3725042,a.txt\n", encoded with the platform default
	    * charset. An IOException is printed rather than thrown, so a report failure never stops
	    * the file loop of the caller.
	    */
	   public static  void writeToFile(String msg) {
	        try {
	        				
						Files.write(Paths.get(report_file_MILI), msg.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				
					
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	
    /**
     * The call order is required: validatePropertiesFile exits the JVM on null before
     * setPropertyStrings dereferences properties, and the static folders must be set before the
     * folder is listed.
     */
    public void processFiles () throws IOException{
    
        File file=null;
        byte[] signedData = null;
        Properties properties = loadPropertiesFile();
        validatePropertiesFile(properties);
        setPropertyStrings(properties);
        List filesToProcess = FileManager.getListOfFiles(workFolder);
        
           
        
        // An empty folder ends the pass before any crypto call, with nothing moved.
        if(filesToProcess.size()==0){
        	LOGGER.info("No file to process");
        	return ;
        }
        
                
        for(int j=0;j<filesToProcess.size();j++){
        	file = (File)filesToProcess.get(j);
        
			// A name containing FileManager's concurrent-access pattern marks a file still being
			// transferred, so it is not verified; a failed copy is only logged and the loop
			// continues with the next file.
			if(StringUtils.contains(file.getName(),FileManager.getConcurrentAccessPattern())){
		    	 LOGGER.info (new StringBuilder("Transfer in progress for file  ").append(file.getName()).toString());
		    	 Path workingPath = Paths.get(workFolder);
		    	 Path filePath = Paths.get(file.getAbsolutePath());
		    	 try {
					Files.copy(filePath, workingPath);
			    	 LOGGER.info (new StringBuilder("file inProgress copied to ").append(workingPath).toString());
				} catch (IOException e) {
					LOGGER.error(
							new StringBuilder("Unable to copy file to working directory: ").append(file.getAbsolutePath()).toString());
					
				}
		    	
		     }else{
		    	  
		        	 try{
		        		 // The whole file is read into memory before debut is taken, so the read
		        		 // time is not part of duree.
		        		 signedData = FileUtils.readFileToByteArray(file);
		        		 long debut = System.currentTimeMillis();
		        		 // verifSignData receives the bytes, the bare file name and outFolder, and
		        		 // its boolean picks the destination: true sends the input to
		        		 // archiveFolder through FileManager, false moves it to errorFolder and
		        		 // overwrites any file of the same name there.
		        		 boolean status  = CashPoolerCrypto.verifSignData(signedData, file.getName(), outFolder);
		        		 if(status){
		        			 FileManager.moveFileToDirectory(file.getAbsolutePath(), archiveFolder);
		        		 }else{
		        			 LOGGER.info("Copying working file into error folder");
		        			 Path fileInWorking = file.toPath();
		                     Path fileInError = Paths.get(new StringBuilder(errorFolder).append("/").append(file.getName()).toString());
		                     Files.move(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
		                     LOGGER.info("Successfully copied file into error folder");
		        		 }
		        		 long fin = System.currentTimeMillis();
		        		 long  duree=fin-debut;	

	        			 // Splits the elapsed milliseconds into parts, e.g. duree 3725042:
	        			 // lngheure 3725042/3600000 = 1, lngminute 125042/60000 = 2, lngseconde
	        			 // (3725042-120000-3600000)/1000 = 5, lngmilliseconde 5042-5000 = 42.
	        			 long  lngheure  = duree/(1000*60*60);
	        			 long  lngminute = (duree-lngheure*60*60*1000)/(1000*60);
	        			 long  lngseconde = (duree - (lngminute * 1000 * 60) - (lngheure * 1000 * 60 * 60)) / 1000;
	        			 long  lngmilliseconde = duree - (lngminute * 1000 * 60) - (lngheure * 1000 * 60 * 60)	- (lngseconde * 1000);
		        		LOGGER.info (new StringBuilder("Fin du traitement.").append("\n").append("Temps total:").append( lngheure)
		        				 .append(" heure(s),")
		        				 .append(lngminute)
		        				 .append(" minutes(s),")
		        				 .append(lngseconde)
		        				 .append(" seconde(s),")
		        				 .append(lngmilliseconde)
		        				 .append(" milliseconde(s).")
		        				 .append(file.getName()).toString());
		        		
		        		 // Same parts with zero padding, so 3725042 ms prints 1:02:05.042; hours
		        		 // are not padded and the file name follows a comma.
		        		 LOGGER.info (new StringBuilder("Fin du traitement.").append("\n").append("Temps total: (H:M:S:SSS)").append( lngheure)
	        				 .append(":")
	        				 .append(StringUtils.leftPad(String.valueOf(lngminute), 2, '0'))
	        				 .append(":")
	        				 .append(StringUtils.leftPad(String.valueOf(lngseconde), 2, '0'))
	        				 .append(".")
	        				 .append(StringUtils.leftPad(String.valueOf(lngmilliseconde), 3, '0'))
	        				 .append(",")
	        				 .append(file.getName()).toString());
	        		
	        		// The CSV gets the raw millisecond count, not the split parts.
	        		writeToFile(new StringBuilder().append(duree).append(",").append(file.getName()).append("\n").toString());
	        		
	        		
		        	}catch(Exception e){
		        		// Any failure in reading, verifying, moving or logging lands here and the
		        		// input is moved to errorFolder. If this move itself throws an
		        		// IOException, it leaves processFiles and the remaining files are not
		        		// handled.
		        		LOGGER.error (new StringBuilder("Unable to verify the digital signature of the file:").append(file.getAbsolutePath()).append(" stack trace:").toString(),e);
		        			LOGGER.info("Copying working file into error folder");
            	            Path fileInWorking = file.toPath();
                            Path fileInError = Paths.get(new StringBuilder(errorFolder).append("/").append(file.getName()).toString());
                            Files.move(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
                            LOGGER.info("Successfully copied file into error folder");
		        	}

        	 }
        
        }
        
         
    }
    
     /**
      * Returns whatever ConfigPropertyLoader gives, possibly null; the callers pass it straight to
      * validatePropertiesFile.
      */
     static Properties loadPropertiesFile() {
        LOGGER.info("Loading properties files location.properties ...");
        Properties properties = ConfigPropertyLoader.load(CONFIG_PROPERTIES);
        return properties;
     }
    
     /**
      * Ends the JVM with FILENOTFOUND (2) on null, so code after this call can rely on a non-null
      * properties object.
      */
     static void validatePropertiesFile(Properties properties) {
        if(properties!=null){
            LOGGER.info("properties file loaded.");
        }else{
            LOGGER.error("properties file not loaded!");
            System.exit(FILENOTFOUND);
        }
     }
    
  
    /**
     * Signs every file in the folder named by the SIGN key, writes each result under OUT with the
     * input's name, and archives inputs that produced output.
     */
    public void signFiles () throws IOException{
        
        File file=null;
        LOGGER.info("Loading properties files location.properties ...");
        Properties properties = ConfigPropertyLoader.load(CONFIG_PROPERTIES);
        if(properties!=null){
            LOGGER.info("properties file loaded.");
        }else{
            LOGGER.error("properties file not loaded!");
            System.exit(FILENOTFOUND);
        }
        
                        
        // Each getProperty(...).trim() throws NullPointerException when its key is absent from
        // location.properties.
        String certificatePath=properties.getProperty("CERT").trim();
        String privateKeyPath=properties.getProperty("KEYSTORE").trim();
        
        // The same KEYSTORE_PASSWORD value opens both the PKCS12 store and the key entry.
        char[] p12Password = properties.getProperty("KEYSTORE_PASSWORD").trim().toCharArray();
        char[] keyPassword = properties.getProperty("KEYSTORE_PASSWORD").trim().toCharArray();
                
        String workFolder = properties.getProperty("SIGN").trim();
        String errorFolder = properties.getProperty("ERROR").trim();
        String archiveFolder = properties.getProperty("ARCHIVE").trim();
        String outFolder = properties.getProperty("OUT").trim();
        
        X509Certificate certificate=null;
        PrivateKey privateKey=null;
        KeyStore keystore=null;
       
        
     // Checked exceptions while loading the certificate or key are printed and not rethrown, so
     // execution reaches the file loop with whichever of certificate and privateKey were assigned.
     try {
			
    	 CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
		 certificate  =   (X509Certificate) certFactory.generateCertificate(new FileInputStream(certificatePath));
		 keystore = KeyStore.getInstance("PKCS12");
		 keystore.load(new FileInputStream(privateKeyPath), p12Password);
		 privateKey = (PrivateKey) keystore.getKey("baeldung", keyPassword);
		
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
     
              
    // The cast in the loop expects FileManager to return File elements.
    List filesToProcess = FileManager.getListOfFiles(workFolder);
       
    if(filesToProcess.size()==0){
    	LOGGER.info("No file to process");
    	return ;
    }
    
        
    for(int j=0;j<filesToProcess.size();j++){
    	file = (File)filesToProcess.get(j);
	    	  
	    byte[] fileToSign = null ;
	    try {
			fileToSign = FileUtils.readFileToByteArray(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    	 
	   try{ 
		   byte[] signedData  = CashPoolerCrypto.signData(fileToSign, certificate, privateKey);
		   // The signed bytes are written to outFolder before the null check, under the input
		   // file's name.
		   FileUtils.writeByteArrayToFile(new File(outFolder+"/"+file.getName()), signedData);
	        		
	        		if(signedData != null){
	        			System.out.println("can path "+file.getCanonicalPath());
	        			// The input goes to archiveFolder only when signData returned bytes.
	        			FileManager.moveFileToDirectory(file.getAbsolutePath(), archiveFolder);
	        			
	        		}
	        		
	        		
	        	}catch(Exception e){
	        		// On failure the input is copied, not moved, so it also stays in the SIGN
	        		// folder.
	        		LOGGER.error ("unable to read the file :"+file.getAbsolutePath()+" stack trace:",e);
	        			LOGGER.info("Copying working file into error folder");
	        			Path fileInWorking = file.toPath();
                        Path fileInError = Paths.get(errorFolder +"/"+file.getName());
                        Files.copy(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.info("Successfully copied file into error folder");
                            
	        	}

    }	        
  
    
  }
    
    
/**
 * Reads its own folder settings, leaves in-transfer files in place, verifies the rest with
 * verifSignDataBase64, and moves each input into the archive or error folder by its result.
 */
public void processFilesBase64Encoded () throws IOException{
        
        File file=null;
        byte[] signedData = null;
        LOGGER.info("Loading properties files location.properties ...");
        Properties properties = ConfigPropertyLoader.load(CONFIG_PROPERTIES);
        if(properties!=null){
            LOGGER.info("properties file loaded.");
        }else{
            LOGGER.error("properties file not loaded!");
            System.exit(FILENOTFOUND);
        }
        
                
        String workFolder = properties.getProperty("WORK").trim();
        String errorFolder = properties.getProperty("ERROR").trim();
        String archiveFolder = properties.getProperty("ARCHIVE").trim();
        String outFolder = properties.getProperty("OUT").trim();
        // IN is only logged in this method.
        String inFolder = properties.getProperty("IN").trim();
        
        LOGGER.info("Work folder="+workFolder);
        LOGGER.info("Archive folder="+archiveFolder);
        LOGGER.info("Error folder="+errorFolder);
        LOGGER.info("Out folder="+outFolder);
        LOGGER.info("In folder="+inFolder);
        
        
       
              
    List filesToProcess = FileManager.getListOfFiles(workFolder);
       
    if(filesToProcess.size()==0){
    	LOGGER.info("No file to process");
    	return ;
    }
    
        
    for(int j=0;j<filesToProcess.size();j++){
    	file = (File)filesToProcess.get(j);
    
		// Unlike processFiles, no copy is attempted; the file is only logged and stays in
		// workFolder.
		if(StringUtils.contains(file.getName(),FileManager.getConcurrentAccessPattern())){
	    	 LOGGER.info ("Transfer in progress for file  "+file.getName());
	    	
	    	
	     }else{
	    	 LOGGER.info ("processing the file  "+file.getAbsolutePath());	
	    	  
	        	 try{
	        		 
	        		 signedData = FileUtils.readFileToByteArray(file);
	        		 long debut = System.currentTimeMillis();
	        		 // A true result moves the input into archiveFolder with REPLACE_EXISTING, so
	        		 // a later file of the same name overwrites the archived copy; false moves it
	        		 // into errorFolder the same way.
	        		 boolean status  = CashPoolerCrypto.verifSignDataBase64(signedData, file.getName(), outFolder);
	        		 if(status){
	        			LOGGER.info("Copying working file into archive folder");
	        			Path fileInWorking = file.toPath();
	                    Path fileInArchive = Paths.get(new StringBuilder( archiveFolder).append("/").append(file.getName()).toString());
	                    Files.move(fileInWorking, fileInArchive, StandardCopyOption.REPLACE_EXISTING);
	                    LOGGER.info("Successfully copied file into archive folder");
	        		 }else{
	        			 LOGGER.info("Copying working file into error folder");
	        			 Path fileInWorking = file.toPath();
	                     Path fileInError = Paths.get(new StringBuilder( errorFolder).append("/").append(file.getName()).toString());
	                     Files.move(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
	                     LOGGER.info("Successfully copied file into error folder");
	        		 }
	        		 
	        		 long fin = System.currentTimeMillis();
	        		 long  duree=fin-debut;	

	        			 // Same split as in processFiles, e.g. 3725042 ms gives 1, 2, 5 and 42.
	        			 long  lngheure  = duree/(1000*60*60);
	        			 long  lngminute = (duree-lngheure*60*60*1000)/(1000*60);
	        			 long  lngseconde = (duree - (lngminute * 1000 * 60) - (lngheure * 1000 * 60 * 60)) / 1000;
	        			 long  lngmilliseconde = duree - (lngminute * 1000 * 60) - (lngheure * 1000 * 60 * 60)	- (lngseconde * 1000);
	        		 
		        		LOGGER.info (new StringBuilder("Finished treatment.").append("\n").append("Temps total:").append( lngheure)
		        				 .append(" hours(s),")
		        				 .append(lngminute)
		        				 .append(" minutes(s),")
		        				 .append(lngseconde)
		        				 .append(" second(s),")
		        				 .append(lngmilliseconde)
		        				 .append(" millisecond(s).")
		        				 .append(file.getName()).toString());
		        		
		        		 // Here a colon separates the milliseconds, so 3725042 ms prints
		        		 // 1:02:05:042 followed by a space and the file name.
		        		 LOGGER.info (new StringBuilder("Finished treatment. ").append("\n").append("Temps total: (H:M:S:SSS)").append( lngheure)
	        				 .append(":")
	        				 .append(StringUtils.leftPad(String.valueOf(lngminute), 2, '0'))
	        				 .append(":")
	        				 .append(StringUtils.leftPad(String.valueOf(lngseconde), 2, '0'))
	        				 .append(":")
	        				 .append(StringUtils.leftPad(String.valueOf(lngmilliseconde), 3, '0'))
	        				 .append(" ")
	        				 .append(file.getName()).toString());
	        		
	        		writeToFile(new StringBuilder().append(duree).append(",").append(file.getName()).append("\n").toString());
	        		
		        	}catch(IOException e){
		        		// An IOException, including one from the archive or error move above,
		        		// leads to a copy, so the input stays in workFolder. This catch has to
		        		// come before the general Exception catch, or Java rejects it as
		        		// unreachable.
		        		LOGGER.error ("unable to read the file :"+file.getAbsolutePath()+" stack trace:",e);
		        			LOGGER.info("Copying working file into error folder");
		        			Path fileInWorking = file.toPath();
	                        Path fileInError = Paths.get(new StringBuilder( errorFolder).append("/").append(file.getName()).toString());
	                        Files.copy(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
	                        LOGGER.info("Successfully copied file into error folder");
		        	}catch(Exception e){
		        		// Other failures move the file instead; an IOException from this move
		        		// leaves the method and stops the loop.
		        		LOGGER.error (new StringBuilder("Unable to verify the digital signature of the file:").append(file.getAbsolutePath()).append(" stack trace:").toString(),e);
		        			LOGGER.info("Copying working file into error folder");
		        			
		        			Path fileInWorking = file.toPath();
	                        Path fileInError = Paths.get(new StringBuilder( errorFolder).append("/").append(file.getName()).toString());
	                        Files.move(fileInWorking, fileInError, StandardCopyOption.REPLACE_EXISTING);
	                        LOGGER.info(new StringBuilder("Successfully copied file into ").append(errorFolder).append("/").append(file.getName()).toString());
		        	}

        	 }
        
        }
        
         
    }
    

    /**
     * Loads the KEYSTORE file as PKCS12 and reads one key entry, using KEYSTORE_PASSWORD for both
     * the store and the entry. Only the key's algorithm is logged, or null when the alias holds no
     * key, since KeyStore.getKey returns null for an unknown alias.
     */
    public void testCypher ()throws CertificateException,
												NoSuchProviderException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException, CMSException, OperatorCreationException{
    	        Properties properties = ConfigPropertyLoader.load(CONFIG_PROPERTIES);
    	        String privateKeyPath=properties.getProperty("KEYSTORE").trim();
    	        char[] p12Password = properties.getProperty("KEYSTORE_PASSWORD").trim().toCharArray();
    	        
				KeyStore keystore = KeyStore.getInstance("PKCS12");
		        keystore.load(new FileInputStream(privateKeyPath), p12Password);
		        PrivateKey privateKey = (PrivateKey) keystore.getKey("CAHSPOOLER_DEV2", p12Password);
		        // only the algorithm is logged, never the key material
		        LOGGER.info("private key="+(privateKey != null ? privateKey.getAlgorithm() : null));
    	
    }
    
    
    
    /**
     * Command-line arguments are ignored. Each checked exception from testCypher is printed, so
     * the Base64 pass runs even when the keystore check fails; an IOException from that pass ends
     * main.
     */
    public static void main (String[] args) throws IOException {

		LOGGER.info("Automatically using 'verifSignature' to verify as parameter");
		DigitalSignature digitalSignature = new DigitalSignature();
		try {
			digitalSignature.testCypher ();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CMSException cmse) {
			cmse.printStackTrace();
		}
		digitalSignature.processFilesBase64Encoded();
			
					
    	
    }
    
     /**
      * True only for exactly one argument; a length of 0 or 2 gives false.
      */
     static boolean oneArgument(String[] arguments){

        if(arguments.length>1 || arguments.length < 1){
            return false;
        }
        return true;
    }
    
    /**
     * Fills the static folders that processFiles uses. properties must be non-null, which
     * validatePropertiesFile ensures before this call, and a missing key throws
     * NullPointerException at trim.
     */
    static void setPropertyStrings(Properties properties){
        
        workFolder = properties.getProperty("WORK").trim();
        errorFolder = properties.getProperty("ERROR").trim();
        archiveFolder = properties.getProperty("ARCHIVE").trim();
        outFolder = properties.getProperty("OUT").trim();
        
        LOGGER.info("Work folder="+workFolder);
        LOGGER.info("Archive folder="+archiveFolder);
        LOGGER.info("Error folder="+errorFolder);
        LOGGER.info("Out folder="+outFolder);
    }

     
    
}
