// Stand-in for the web-bridge runtime's plugin of this name, which can't be had here (see README).
package com.capacitorjs.plugins.app;

import com.getcapacitor.Plugin;

public class AppPlugin extends Plugin {
}
