// Stand-in for the outside ad manager that AppApplication holds; ads are not rebuilt.
package com.b;

public class a_2 {
}
