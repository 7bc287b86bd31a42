/*
 * Declares an empty public class with no fields or methods.
 */
package taltarix.gamecenter;

public class GameCenterActivity
{
}
