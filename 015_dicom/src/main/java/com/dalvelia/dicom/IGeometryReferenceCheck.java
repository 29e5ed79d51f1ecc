package com.dalvelia.dicom;

/**
     * All renderer in Slicer should implement this interface so that the
     * consistent geometry of a series or a subset of series of instances can be
     * determined.
     * 
     *
     */
    public interface IGeometryReferenceCheck extends IReferenceCheck {

    }
