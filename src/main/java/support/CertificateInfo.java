/*
 * What an imported certificate is called, as the screen shows it.
 */
package support;

public final class CertificateInfo {
    public final String label;
    public CertificateInfo(String label) { this.label = label; }
}
