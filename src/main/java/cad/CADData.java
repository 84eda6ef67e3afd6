package cad;

/**
 * What the mesh tool reports of a model; each field is null when it was not asked for.
 */
public class CADData {
    /**
     * Null rather than 0 marks a figure the tool was not asked for.
     */
    public Double volume;
    public Double area;
    // min x, y, z then max x, y, z
    public double[] boundingBox;
}
