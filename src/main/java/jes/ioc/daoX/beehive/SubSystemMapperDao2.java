/*
 * Declares an empty mapper interface with no statements.
 */
package jes.ioc.daoX.beehive;

public interface SubSystemMapperDao2 {
}
