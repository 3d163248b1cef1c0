// Stand-in for the web-bridge runtime's plugin of this name, which can't be had here (see README).
package com.capacitorjs.plugins.splashscreen;

import com.getcapacitor.Plugin;

public class SplashScreenPlugin extends Plugin {
}
