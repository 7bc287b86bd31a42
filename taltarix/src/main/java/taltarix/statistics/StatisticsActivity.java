/*
 * An empty class with no members or behavior.
 */
package taltarix.statistics;

public class StatisticsActivity
{
}
