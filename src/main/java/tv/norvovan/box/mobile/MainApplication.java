/*
 * Supplies the single React Native host for the navigation application. The host names "index" as
 * the JS entry module and reads developer support, new-architecture and Hermes settings from
 * BuildConfig. Its package list is the autolinked PackageList with the app's own native packages
 * appended, so their modules become callable from JavaScript. React Native obtains the host
 * through getReactNativeHost; application onCreate adds nothing beyond the base navigation setup.
 */
package tv.norvovan.box.mobile;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import java.util.List;

import tv.norvovan.box.mobile.audio.AudioEffectPackage;
import tv.norvovan.box.mobile.audio.AudioVisualizerPackage;
import tv.norvovan.box.mobile.audio.DownloadPackage;
import tv.norvovan.box.mobile.audio.DsdToPcmPackage;
import tv.norvovan.box.mobile.audio.DspNativePackage;
import tv.norvovan.box.mobile.audio.HiResAudioPackage;
import tv.norvovan.box.mobile.audio.LanFtpPackage;
import tv.norvovan.box.mobile.audio.LanMusicPackage;
import tv.norvovan.box.mobile.audio.LanWebdavPackage;
import tv.norvovan.box.mobile.audio.SpatializerPackage;
import tv.norvovan.box.mobile.audio.TorchPackage;
import tv.norvovan.box.mobile.cache.CachePackage;
import tv.norvovan.box.mobile.cast.DlnaCastPackage;
import tv.norvovan.box.mobile.crypto.CryptoPackage;
import tv.norvovan.box.mobile.font.FontPackage;
import tv.norvovan.box.mobile.fullscreen.FullscreenPackage;
import tv.norvovan.box.mobile.island.IslandNotificationPackage;
import tv.norvovan.box.mobile.lockscreen.LockScreenPosterPackage;
import tv.norvovan.box.mobile.lyric.LyricPackage;
import tv.norvovan.box.mobile.security.SecurityPackage;
import tv.norvovan.box.mobile.userApi.UserApiPackage;
import tv.norvovan.box.mobile.utils.UtilsPackage;
import tv.norvovan.box.mobile.widget.WidgetPackage;

public class MainApplication extends NavigationApplication {

    /**
     * Created once with the application and returned by getReactNativeHost, so every caller shares
     * the same package list and settings.
     */
    private final ReactNativeHost mReactNativeHost = new NavigationReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // DEBUG is false in this build, so the dev server and developer menu are off.
          return BuildConfig.DEBUG;
        }

        @Override
        public List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Each call builds fresh package instances, and each package creates its own native
          // modules when the React context is set up.
          packages.add(new AudioEffectPackage());
          packages.add(new DsdToPcmPackage());
          packages.add(new SpatializerPackage());
          packages.add(new HiResAudioPackage());
          packages.add(new DspNativePackage());
          packages.add(new TorchPackage());
          packages.add(new AudioVisualizerPackage());
          packages.add(new CachePackage());
          packages.add(new DlnaCastPackage());
          packages.add(new FontPackage());
          packages.add(new IslandNotificationPackage());
          packages.add(new LyricPackage());
          packages.add(new LockScreenPosterPackage());
          packages.add(new UtilsPackage());
          packages.add(new CryptoPackage());
          packages.add(new UserApiPackage());
          packages.add(new WidgetPackage());
          packages.add(new LanMusicPackage());
          packages.add(new LanFtpPackage());
          packages.add(new LanWebdavPackage());
          packages.add(new FullscreenPackage());
          packages.add(new DownloadPackage());
          packages.add(new SecurityPackage());
          return packages;
        }

        @Override
        public String getJSMainModuleName() {
          // Name of the JS entry module the bundle is built from.
          return "index";
        }

        @Override
        public boolean isNewArchEnabled() {
          // With this build's flags, the old architecture is used and Hermes is the JS engine.
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        public Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }
    };

	@Override
	public void onCreate() {
		// Only the base NavigationApplication start-up runs here; no extra initialisation is done.
		super.onCreate();
                
	}
      @Override
    public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

 
}
