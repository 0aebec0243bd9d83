/*
 * Bean holding one classification string, which is "Inorganic" until it is set.
 */
package obbemex.util;

public class MaterialType {
	String classification = "Inorganic";

	public MaterialType() {}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}
}
