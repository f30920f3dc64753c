package cern.fesa.control.instantiation;

/**
 * An instantiation unit as the database lists it for a deploy unit.
 */
public class InstantiationDefinition {
}
