/*
 * Lazily created singleton that owns one instance of every service and hands them out through
 * getters, so all callers share the same service objects and their state. The constructor builds
 * every service at once. DigitalWalletServiceAPIImpl reads HaloMobileLib's context while it is
 * constructed, so HaloMobileLib.initialize must run before the first getInstance call.
 */
package com.brideza.walletmaster.service;

public class HaloServices {
	private static HaloServices shared;
	private StoreService storeService;
	private AuthenticationService authenticationService;

	@Deprecated
	private DigitalWalletService digitalWalletService;

	private MenuService menuService;
	private OrderService orderService;
	private SocialNetworkService socialNetworkService;
	private PreferencesService preferencesService;
	private TimeService timeService;
	private ApplicationSettingsService applicationSettingsService;
	private PaymentMethodService paymentMethodService;
	private ImageService imageService;
	private ProfileService profileService;
	private ColorSchemeService colorSchemeService;



	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HaloServices getInstance() {
		if (shared == null) {
			shared = new HaloServices();
		}
		return shared;
	}

	/**
	 * shared is assigned only after this constructor returns, so a service constructor that called
	 * getInstance() would start another construction. The constructor is public, so new
	 * HaloServices() creates a separate set of services that getInstance does not return.
	 */
	public HaloServices() {
		this.storeService = new StoreServiceAPIImpl();

		this.authenticationService = new AuthenticationServiceAPIImpl();

		this.digitalWalletService = new DigitalWalletServiceAPIImpl();

		this.menuService = new MenuServiceAPIImpl();

		this.orderService = new OrderServiceAPIImpl();

		this.socialNetworkService = new SocialNetworkServiceAPIImpl();

		this.preferencesService = new PreferencesServiceImpl();

		this.timeService = new TimeService();

		this.applicationSettingsService = new ApplicationSettingsServiceImpl();

		this.paymentMethodService = new PaymentMethodServiceImpl();

		this.imageService = new ImageService();

		this.profileService = new ProfileServiceImpl();

		this.colorSchemeService = new ColorSchemeServiceImpl();
	}

	public StoreService getStoreService() {
		return this.storeService;
	}

	public AuthenticationService getAuthenticationService() {
		return this.authenticationService;
	}

	public DigitalWalletService getDigitalWalletService() {
		return this.digitalWalletService;
	}

	public MenuService getMenuService() {
		return this.menuService;
	}

	public OrderService getOrderService() {
		return this.orderService;
	}

	public SocialNetworkService getSocialNetworkService() {
		return this.socialNetworkService;
	}

	public PreferencesService getPreferencesService() {
		return this.preferencesService;
	}

	public TimeService getTimeService() {
		return this.timeService;
	}

	public ApplicationSettingsService getApplicationSettingsService() {
		return applicationSettingsService;
	}

	public PaymentMethodService getPaymentMethodService() {
		return paymentMethodService;
	}

	public ImageService getImageService() {
		return imageService;
	}

	public ProfileService getProfileService() {
		return profileService;
	}

	public ColorSchemeService getColorSchemeService() {
		return colorSchemeService;
	}
}
