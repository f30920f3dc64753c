package cern.fesa.control.configuration;

/** Keep all parameters controlled via FESA plug-in
 */
public class LabParameters {
	
	/** 
	 * Do not use internal repository (work with projects on the disk).
	 * */
	public static boolean DONT_CHECK_REPOSITORY=false;
	
	/** 
	 * Do not generate java source file. 
	 * 
	 * Use it with care.
	 * */
	public static boolean DONT_GENERATE_SOURCES=false;
	
	/** 
	 * Do not compile sources.
	 * Use it with care.
	 */
	public static boolean DONT_COMPILE_SOURCES=false;
	
	/** 
	 * Use RT functionality on FECs.
	 * */
	public static boolean USE_RT_FUNCTIONALITY_ON_FEC=false;

	/**
	 * Export to database.
	 * */
	public static boolean EXPORT_TO_DATABASE=false;
	
	/**
	 * Install command.
	 * */
	public static String INSTALL_COMMAND = "install -m 664 -g fesa";

	/**
	 * Install group.
	 * */
	public static String INSTALL_GROUP = "fesa";

	/**
	 * Allow adding invalid class templates to projects.
	 * */
	public static boolean ALLOW_INVALID_CLASS_TEMPLATES = false;

	/**
	 * Format design documents when saving in FESA editors.
	 * */
	public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;
	
	/**
	 * Run validation rules as in the operational environment.
	 * This is for development only
	 */
	public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
 	
	/**
	 * Temporarily empty the Eclipse Problems view during validation.
	 * */
	public static boolean VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = false;
	
	/**
	 * Show validation results on main FESA console.
	 * */
	public static boolean VALIDATION_RESULTS_ON_FESA_CONSOLE = false;
	
	/**
	 * Allow creating new project without the internal repository.
	 * */
	public static boolean DONT_CHECK_REPOSITORY_NEW_PROJECT=false;

}
