package cern.fesa.control.repository;

/**
 * The lab's project repository manager; GitUtils logs under its name.
 */
public class LabRepositoryManager {
}
