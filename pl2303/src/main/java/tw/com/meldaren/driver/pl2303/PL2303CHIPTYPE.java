/*
 * Enumerates the chip kinds that a device identifier entry can be tagged with.
 */
package tw.com.meldaren.driver.pl2303;

enum PL2303CHIPTYPE {
	PL2303,
	PL2303HX,
	CDC,
	NONE
}
