// Stand-in for the outside crash-reporting kit; crash reporting is not rebuilt.
package com.a.a;

public class a_2 {
}
