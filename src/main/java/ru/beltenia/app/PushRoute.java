package ru.beltenia.app;

import android.content.Intent;
import android.net.Uri;

final class PushRoute {
  private static final String HOME = "https://beltenia.ru/";

  static String fromIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;

    Uri uri = intent.getData();
    if (uri == null) return null;

    // App link on the site itself: only news and ad pages are routed.
    if ("https".equalsIgnoreCase(uri.getScheme())
        && "beltenia.ru".equalsIgnoreCase(uri.getHost()) && uri.getUserInfo() == null) {
      int port = uri.getPort();
      // -1 means no port was given; any explicit port other than 443 is refused.
      if (port != -1 && port != 443) return null;

      String path = uri.getEncodedPath();
      // IDs start with 1–9 and have at most 12 digits: /news/42 gives HOME#/news/42, while
      // /news/042 fails.
      if (path != null && path.matches("/(news|ads)/[1-9][0-9]{0,11}"))
        return HOME + "#" + path;
      return null;
    }

    // Custom scheme deep link of the form beltenia://open/<path>.
    if (!"beltenia".equals(uri.getScheme())) return null;
    if (!"open".equals(uri.getEncodedAuthority())) return null;
    // Refusing query and fragment leaves only the path to decide the target.
    if (uri.getEncodedQuery() != null || uri.getEncodedFragment() != null) return null;

    String path = uri.getEncodedPath();
    if (path == null) return null;

    if (path.matches("/(home|news|ads|chats|reviews|events|profile)"))
      return HOME + "#" + path;

    if (path.matches("/(news|ads)/[1-9][0-9]{0,11}"))
      return HOME + "#" + path;

    if (path.matches("/chats/dm/[1-9][0-9]{0,11}")
        || path.matches("/chats/room/[a-zA-Z0-9_-]{1,80}"))
      return HOME + "#" + path;

    if (path.equals("/services")) return "https://beltenia.ru/services";
    if (path.equals("/services/orders")) return "https://beltenia.ru/services?tab=orders";
    if (path.equals("/services/partner/orders"))
      return "https://beltenia.ru/services/partner?tab=orders";

    return null;
  }
}
