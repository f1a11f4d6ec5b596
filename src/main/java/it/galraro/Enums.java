package it.galraro;

public class Enums {

    /**
     * Titpo di contenuti che puo avere il contenitore
     */
    public interface TypeFragment{

        int WARNING_CAR = 1;
        int WARNING_BOAT = 2;
        int WARNING_PET = 3;
        int WARNING_BAG = 4;
        int GUIDE = 5;
        int NOTIFICATION = 6;

    }

    /**
     * Tipo di contenuto presente in una lista
     */
    public interface ContentListType{

        int WARNING_CAR = 1;
        int GUIDE = 2;
        int WARNING_BOAT = 3;
        int WARNING_LOSS = 4;
    }

    public interface LossAnswere4Notification {

        int CALLED = -1;
        int REFUSED = -2;
    }

    public interface FlagGUIDRecoveryConf {
        int CAR_BOAT = 1;
        int LOSS_GENERATE = 2;
        int LOSS_RECOVERY = 3;
    }

    /**
     * Posizioni della pubblicita
     */
    public interface AdvertisingPosition{

        int ANNOUNCELEVEL_1 = 1;
        int ANNOUNCELEVEL_2 = 2;
        int MANUALLEVEL_2 = 3;
        int ANSEWR = 4;
    }

    /**
     * Tipo di sottoscrizioni
     */
    public interface SubscriptionType{

        int FREE = 1;
        int TOP = 2;
        int B2B = 3;
        int GOV = 4;
    }

    /**
     * Scheda selezionata nella lista delle notifiche
     */
    public interface NotificationTabSelected {

        int NOTIFICATION_FROM_USERS = 1;
        int NOTIFICATION_FROM_SERVER = 2;
    }

    /**
     * Tipo di accesso
     */
    public interface LoginType{

        int EMAIL = 1;
        int FACEBOOK = 2;
        int GOOGLE = 3;
    }

    /**
     * Lingue supportate dall'app
     */
    public interface Language {
        String ITALIAN = "it";
        String FRENCH = "fr";
        String ENGLISH = "en";
        String SPANISH = "es";
        String GERMAN = "de";
    }

}
