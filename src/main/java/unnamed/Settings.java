/*
 * Holds package-private static integers and booleans set to fixed default values when the class is
 * initialized. None of them is final, so any class in the package can reassign one at run time,
 * and every later reader sees the new value, since all of them share a single static copy.
 */
package unnamed;

/**
 * Static default values.
 */
final class Settings {

	/**
	 * Each value is a plain literal not derived from any other, so changing one leaves the others
	 * as they are.
	 */
	static int setting1 = 2;
	static int setting2 = 20;
	static int setting3 = 60;
	static int setting4 = 35;
	static int setting5 = 20;
	static int setting6 = 5;
	static int setting7 = 70;
	static int setting8 = 290;
	static int setting9 = 45;
	static int setting10 = 10;
	static boolean flag1 = false;
	static boolean flag2 = true;
	static int setting11 = 2;
	static int setting12 = 20;
	static int setting13 = 120;
	static int setting14 = 80;
	static int setting15 = 80;
	static int setting16 = 50;
	static int setting17 = 200;
	static int setting18 = 160;
	static int setting19 = 75;
	static int setting20 = 40;
	static int setting21 = 40;
	static int setting22 = 20;
	static int setting23 = 7000;
	static int setting24 = 7000;
	static int setting25 = 6000;
	static int setting26 = 7000;
	static int setting27 = 6500;
	static int setting28 = 2000;
	static int setting29 = 3;
	static int setting30 = 250;
	static int setting31 = 150;
	static int setting32 = 100;
	static int setting33 = 130;
	static int setting34 = 20;
	static boolean flag3 = false;
	static int setting35 = 20000;
	static int setting36 = 45;
	static int setting37 = 20;
	static int setting38 = 40;
	static int setting39 = 50;
	static int setting40 = 60;
	static int setting41 = 60;
	static int setting42 = 400;
}
