package app.calvofen.ets;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ets_launcher_lotus = 0x7f010001;
    public static int ets_mark = 0x7f010002;
    public static int lotus_art = 0x7f010003;
    public static int max_mark = 0x7f010004;
    public static int telegram_mark = 0x7f010005;
    public static int vk_mark = 0x7f010006;
    public static int whatsapp_mark = 0x7f010007;

    private drawable() {}
  }

  public static final class font {
    public static int nunito = 0x7f020000;
    public static int nunito_graphite = 0x7f020001;

    private font() {}
  }

  public static final class mipmap {
    public static int ets_launcher = 0x7f030000;

    private mipmap() {}
  }

  public static final class raw {
    public static int trial_signing = 0x7f040000;
    public static int trial_tls = 0x7f040001;

    private raw() {}
  }

  public static final class style {
    public static int Theme_EtS = 0x7f050000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f060000;

    private xml() {}
  }
}
