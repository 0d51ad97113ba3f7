// Stand-in for the outside image loader's MD5 disk cache file names under the name this app
// calls; it is universal-image-loader's Md5FileNameGenerator.
package com.d.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
