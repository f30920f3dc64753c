package cern.fesa.model.type;

/**
 * The kinds of FESA project.
 */
public enum ProjectType {
	CLASS_PROJECT, DEPLOY_UNIT_PROJECT
}
