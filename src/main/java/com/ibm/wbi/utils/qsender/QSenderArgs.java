/*
 * Parses QSender's command line: validateArgs walks the leading arguments that start with "-",
 * takes the value after -f as the parameters file, and returns VALID or an error text that main
 * joins with getUsage.
 */
package com.ibm.wbi.utils.qsender;

public class QSenderArgs {
	
	public final static String VALID = "Valid";
	
	private String[] args;
	private int i = 0; // start at first array element
	private String arg;
	private String parametersFile = "";

public QSenderArgs(String[] argv) {
	super();
	args = argv;
}
public String validateArgs() {

	// Scanning stops at the first argument not starting with "-", unknown options are skipped, and
	// a repeated -f keeps the last value. For {"-f","q.properties"} parametersFile becomes
	// q.properties and VALID is returned; because i is a field, a second call resumes where the
	// first stopped.
	while (i < args.length && args[i].startsWith("-")) {
		
		arg = args[i++];
		
		// Parameters file
		if (arg.equals("-f")) {
			if (i < args.length) {
				parametersFile = args[i++];
			} else {
				// Program parameter error encountered
				return "-f requires parameters filename";
			}
		}
	}

	if (parametersFile.equals("")) {
		// Missing required parameters
		return "Missing required parameters";
	}

	// Indicate valid parameters
	return VALID;

}
public String toString() {
	return("*** QSender Program Settings ***"+
			"\n   Parameters file = "+getParametersFile()+
			"\n****************************");
}
public String getUsage() {
	return ("*** Usage: java -classpath \"qsender.jar;%Classpath%\" \n"+
			"   com.ibm.wbi.utils.qsender.QSender \n"+
			"   -f         parameters file, required \n"
			);
}
/**
 * @return java.lang.String
 */
public java.lang.String getParametersFile() {
	return parametersFile;
}
/**
 * @param newParametersFile java.lang.String
 */
public void setParametersFile(java.lang.String newParametersFile) {
	parametersFile = newParametersFile;
}
}
