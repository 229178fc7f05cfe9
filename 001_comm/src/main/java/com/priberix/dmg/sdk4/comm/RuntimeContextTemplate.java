/*
 * Sets up the shared DMG SDK runtime. Constructing a context builds the control-center HTTP
 * client, the auth and heartbeat services, a local metrics HTTP server, the control push handler,
 * a heartbeat timer and a shutdown hook. Clients register into static collections, so every
 * context in the JVM shares one client list, one set of topic sets, one version map, one cluster
 * cache and one rate-ID cache. While any client is registered, every 30 seconds a heartbeat
 * reports the clients' permissions and its reply resets rate limits, and each shadow consumer then
 * gets its own beat. On exit, consumers are destroyed before producers.
 */
package com.priberix.dmg.sdk4.comm;

import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseID;
import com.priberix.arch.sdk.comm.auth.ArchHttpClient;
import com.priberix.arch.sdk.comm.auth.ArchHttpClientImpl;
import com.priberix.arch.sdk.comm.exception.RateLimiterNotFoundException;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistry;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistryCurator;
import com.priberix.arch.sdk.comm.server.ArchHttpServer;
import com.priberix.arch.sdk.comm.server.ArchHttpServerImpl;
import com.priberix.arch.sdk.comm.utils.NetUtil;
import com.priberix.dmg.sdk4.comm.auth.AuthInfo;
import com.priberix.dmg.sdk4.comm.auth.AuthService;
import com.priberix.dmg.sdk4.comm.auth.AuthServiceImpl;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.auth.ZoneInfo;
import com.priberix.dmg.sdk4.comm.client.ClientTemplate;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.exception.DMGFlowControlException;
import com.priberix.dmg.sdk4.comm.hbeats.HeartbeatInfo;
import com.priberix.dmg.sdk4.comm.hbeats.HeartbeatRsp;
import com.priberix.dmg.sdk4.comm.hbeats.HeartbeatService;
import com.priberix.dmg.sdk4.comm.hbeats.HeartbeatServiceImpl;
import com.priberix.dmg.sdk4.comm.hbeats.ShadowHeartbeatServiceImpl;
import com.priberix.dmg.sdk4.comm.httphandlers.SdkHttpServiceHandler;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.dmg.sdk4.comm.util.LimitUtil;
import com.priberix.monitor.sdk.utils.MonitorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RuntimeContextTemplate {
	private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeContextTemplate.class);
	// 所有已注册的客户端
	private static CopyOnWriteArrayList<ClientTemplate> clients = new CopyOnWriteArrayList<>();
	// sdk版本存储
	private static Map<String, String> versions = new ConcurrentHashMap<>();
	// 生产者所有的topic信息
	private static Set<String> producerTopics = ConcurrentHashMap.newKeySet();
	// 消费者所有的topic信息
	private static Set<String> consumerTopics = ConcurrentHashMap.newKeySet();

	/**
	 * This field is static and created only once, so the first context to start the task owns the
	 * single heartbeat thread for the whole JVM.
	 */
	private static ScheduledExecutorService heartbeatTask;
	// 所有topic的集群信息，key：permKey
	private static ConcurrentHashMap<String, ZoneInfo> clusterInfoMap = new ConcurrentHashMap<>();

	/**
	 * key 是topic value是BaseID
	 */
	private static ConcurrentHashMap<String, BaseID> rateIDMap = new ConcurrentHashMap<>();

	/**
	 * 授权信息(serverAddr以及secretKey)
	 */
	protected AuthInfo authInfo;

	/**
	 * DMG相关的配置属性
	 */
	protected DMGConfigs dmgConfigs;

	/**
	 * 授权业务类
	 */
	protected AuthService authService;

	/**
	 * 负责与dmg管控中心通信的客户端
	 */
	protected ArchHttpClient archHttpClient;

	/**
	 * 本地http指标类
	 */
	protected static ArchHttpServer archHttpServer;

	/**
	 * 心跳上报服务
	 * 
	 * @see HeartbeatService#heartbeat(HeartbeatInfo, String, int)
	 */
	protected HeartbeatService heartbeatService;

	/**
	 * 影子topic上报服务
	 */
	protected HeartbeatService shadowHeartbeatService;

	/**
	 * The order matters. initService creates the configs and the server that the later steps use,
	 * and the server must be started before startHeartbeatsTask reads its port. initConfig runs
	 * from this superclass constructor, before any subclass field initializers.
	 */
	public RuntimeContextTemplate(AuthInfo authInfo) {
		this.authInfo = authInfo;
		initService();
		startMetricServer();
		registerHandler();
		startHeartbeatsTask();
		addShutdownHook();
	}

	/**
	 * 初始化内部服务
	 */
	private void initService() {
		dmgConfigs = initConfig();
		archHttpClient = new ArchHttpClientImpl(this.authInfo.getServerAddr());
		authService = new AuthServiceImpl(this.authInfo.getSecretKey(), archHttpClient);
		archHttpServer = new ArchHttpServerImpl();
		heartbeatService = new HeartbeatServiceImpl(archHttpClient);
		// 影子topic服务 一起初始化
		shadowHeartbeatService = new ShadowHeartbeatServiceImpl(archHttpClient);
	}

	/**
	 * dmg流量控制推送请求注册给http-server
	 */
	private static volatile boolean hasRegisterUri = false;
	/**
	 * The class-wide lock and the static flag register the push handler at most once per JVM,
	 * built with the secret key of the first context to get here.
	 */
	private void registerHandler() {
		synchronized (RuntimeContextTemplate.class) {
			if (!hasRegisterUri) {
				archHttpServer.addHandler("/dmg/sdk/oper",
						new SdkHttpServiceHandler(authInfo.getSecretKey()));
				hasRegisterUri = true;
			}
		}
	}

	/**
	 * 根据中间件的不同，进行不同初始化
	 * 
	 * @return
	 */
	public abstract DMGConfigs initConfig();

	public abstract String getInstanceID();

	public abstract MQType getMQType();

	/**
	 * 启动心跳收集任务，初始化运行时上下文时，30s收集
	 */
	protected synchronized void startHeartbeatsTask() {
		// Returning early here means the heartbeat carries the configs and instance ID of the
		// first context that started the task.
		if (heartbeatTask != null) {
			// 已经初始化，无需进行其他操作
			return;
		}
		// The single thread is a daemon, so pending beats never keep the JVM alive.
		heartbeatTask = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DMG-SDK-Heartbeat-Thread");
				t.setDaemon(true);
				return t;
			}
		});
		// 填充其他内容
		final HeartbeatInfo hbInfo = new HeartbeatInfo();
		hbInfo.setProjectCode(dmgConfigs.getProjectCode());
		hbInfo.setAppCode(dmgConfigs.getAppCode());
		hbInfo.setZoneCode(dmgConfigs.getZoneCode());
		hbInfo.setFlowGroupCode(dmgConfigs.getFlowGroupCode());
		hbInfo.setPhysicalDcCode(dmgConfigs.getPhysicalDcCode());
		hbInfo.setInstId(getInstanceID());
		// 底下三个较为浅显的信息，不需要动态获取，并且理论不会变动
		hbInfo.setRemoteHost(NetUtil.getLocalHostIP());
		hbInfo.setHttpExposePort(archHttpServer.getServerPort());
		hbInfo.setPid(MonitorUtils.getPid());

		// The first run comes after 30 s and then every 30 s. Exceptions are caught inside run
		// because an uncaught one would stop all later runs of a fixed-rate task.
		heartbeatTask.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					// 当且仅当存在客户端时才需要发送心跳
					if (clients.size() > 0) {
						// The normal beat goes first, so if it throws, that round's shadow beats
						// are skipped.
						sendBeat(hbInfo);
						sendShadowBeat(hbInfo);
					}
				} catch (Exception e) {
					// 忽略打印
				}
			}
		}, 30, 30, TimeUnit.SECONDS);
		LOGGER.info("heartbeat task started!");
	}

	/**
	 * 发送心跳并根据返回结果重新计算限流速率
	 */
	private void sendBeat(HeartbeatInfo hbInfo) {
		fillHeartbeatInfo(hbInfo);
		// The reply drives recomputeRateLimit, so a null or empty reply leaves the current limits
		// as they are.
		List<HeartbeatRsp> rspList = heartbeatService.heartbeat(hbInfo, authInfo.getSecretKey(), 0);
		// 根据心跳返回动态重新计算限流速率
		recomputeRateLimit(rspList);
	}

	private void sendShadowBeat(HeartbeatInfo hbInfo) {
		// Sends one request per shadow consumer, each on a fresh clone so the shared hbInfo stays
		// untouched. DmgUtil derives the origin topic and the gray sign from the consumer's full
		// topic name.
		for (ClientTemplate client : clients) {
			if (client instanceof ConsumerClientTemplate
					&& ((ConsumerClientTemplate) client).isShadowConsumer()) {
				HeartbeatInfo.ShadowHeartbeatInfo shadowHeartbeatInfo = hbInfo.cloneShadowHeartbeat();
				shadowHeartbeatInfo.setTopic(DmgUtil
						.getOriginTopic(((ConsumerClientTemplate) client).getTopic()));
				shadowHeartbeatInfo.setConsumeGroup(((ConsumerClientTemplate) client).getGroup());
				shadowHeartbeatInfo.setGrayCode(DmgUtil
						.getGraySign(((ConsumerClientTemplate) client).getTopic()));
				// The version is the MQ type, a hyphen, then that client's configured version:
				// type X with version 1.2 gives X-1.2.
				shadowHeartbeatInfo
						.setVersion(client.getMqType() + "-" + client.getDmgConfigs().getVersion());
				shadowHeartbeatInfo.setLastTimestamp(new Date());
				shadowHeartbeatInfo.setStatus(HeartbeatInfo.ShadowHeartbeatInfo.HEALTHY);
				shadowHeartbeatService.heartbeat(shadowHeartbeatInfo, authInfo.getSecretKey(), 0);
			}
		}
	}

	/**
	 * Joins the map as type-version pairs separated by commas and drops the final comma. For
	 * example, {X=1, Y=2} gives X-1,Y-2 in map iteration order, and an empty map gives "".
	 */
	private String combineVersion() {
		StringBuilder builder = new StringBuilder();
		for (String mqType : versions.keySet()) {
			builder.append(mqType).append("-").append(versions.get(mqType)).append(",");
		}
		return builder.length() == 0 ? "" : builder.deleteCharAt(builder.length() - 1).toString();
	}

	/**
	 * 填充心跳包中的内容信息
	 * 
	 * @param hbInfo
	 */
	private void fillHeartbeatInfo(HeartbeatInfo hbInfo) {
		// These sets are rebuilt on each beat from the current clients, and they drop repeats when
		// several clients hold the same permission.
		Set<String> ptSets = new HashSet<>();
		Set<String> ctSets = new HashSet<>();
		Set<String> mptSets = new HashSet<>();
		Set<String> mctSets = new HashSet<>();
		for (ClientTemplate client : clients) {
			// 排除影子消费组件
			if (client instanceof ConsumerClientTemplate
					&& ((ConsumerClientTemplate) client).isShadowConsumer()) {
				continue;
			}
			List<Cluster.Permission> perms = client.getPerms();
			for (Cluster.Permission perm : perms) {
				String clusterCode = getClusterCode(client, perm.getTopic());
				// WRITE goes to the producer sets and READ to the consumer sets. Each is split by
				// whether the permission is migrating.
				switch (perm.getRight()) {
				case WRITE:
					if (perm.isMigrating()) {
						mptSets.add(combineTopicWithZone(perm.getTopic(), clusterCode,
								perm.getFlowGroupCode()));
					} else {
						ptSets.add(combineTopicWithZone(perm.getTopic(), clusterCode,
								perm.getFlowGroupCode()));
					}
					break;
				case READ:
					if (perm.isMigrating()) {
						// A consumer entry joins topic and group with #. Topic t, group g, cluster
						// c1 and flow group f give t#g@c1@f, and a null cluster code prints as
						// "null".
						mctSets.add(combineTopicWithZone(perm.getTopic() + "#" + perm.getGroup(),
								clusterCode, perm.getFlowGroupCode()));
					} else {
						ctSets.add(combineTopicWithZone(perm.getTopic() + "#" + perm.getGroup(),
								clusterCode, perm.getFlowGroupCode()));
					}
					break;
				default:
					LOGGER.warn("unknown right type in permission! {}", perm.getRight());
				}
			}
		}
		hbInfo.setProducerTopics(transferToString(ptSets));
		hbInfo.setConsumerTopics(transferToString(ctSets));
		// 设置正在迁移的producer和consumer topic
		hbInfo.setMigrateProducerTopics(transferToString(mptSets));
		hbInfo.setMigrateConsumerTopics(transferToString(mctSets));
		hbInfo.setCreated(new Date());
		hbInfo.setVersion(combineVersion());
	}

	/**
	 * Every element, the last included, is followed by a comma. {a,b} gives a,b, in set order, and
	 * an empty set gives "".
	 */
	private String transferToString(Collection<String> source) {
		StringBuilder target = new StringBuilder();
		for (String s : source) {
			target.append(s).append(",");
		}
		return target.toString();
	}

	/**
	 * The callers here fill the third field with the permission's flow group code.
	 */
	private String combineTopicWithZone(String topic, String clusterCode, String zoneCode) {
		return String.format("%s@%s@%s", topic, clusterCode, zoneCode);
	}

	/**
	 * 根据角色以及topic获取集群码
	 * 
	 * @param client
	 * @param topic
	 * @return
	 */
	private String getClusterCode(ClientTemplate client, String topic) {
		// A non-blank cluster code fixed on the client overrides the lookup by permission key.
		if (client.getClusterCode() != null && !client.getClusterCode().trim().equals("")) {
			// 首先判定是否统一指定了client所在的集群
			return client.getClusterCode();
		}
		String permKey = null;
		switch (client.getRole()) {
		case Producer:
			permKey = Cluster.genPermKey(topic, Right.WRITE, null);
			break;
		case Consumer:
			// consumerGroup + topic
			String group = ((ConsumerClientTemplate) client).getGroup();
			permKey = Cluster.genPermKey(topic, Right.READ, group);
			break;
		// Any other role yields null, which ends up printed as "null" in the heartbeat entry.
		default:
			LOGGER.warn("unknown dmg sdk role! {}", client.getRole());
			return null;
		}
		ZoneInfo zoneInfo = getClusterCodeByPermKey(permKey);
		return zoneInfo == null ? null : zoneInfo.getClusterCode();

	}

	/**
	 * 根据permKey获取集群信息
	 * 
	 * @param permKey
	 * @return
	 */
	public ZoneInfo getClusterCodeByPermKey(String permKey) {
		// On a miss, the cache is refilled under the class lock from every registered client's
		// permissions, and the second check lets waiting threads reuse that refill. A key held by
		// no client still returns null, and each such miss repeats the full scan.
		if (!clusterInfoMap.containsKey(permKey)) {
			// 加双重检测加快查找
			synchronized (RuntimeContextTemplate.class) {
				if (!clusterInfoMap.containsKey(permKey)) {
					for (ClientTemplate client : clients) {
						List<Cluster.Permission> perms = client.getPerms();
						for (Cluster.Permission perm : perms) {
							clusterInfoMap.put(perm.getPermKey(), new ZoneInfo(perm.getTopic(),
									perm.getClusterCode(), perm.getZoneCode(), perm
											.getFlowGroupCode()));
						}
					}
				}
			}
		}
		return clusterInfoMap.get(permKey);
	}

	private void recomputeRateLimit(List<HeartbeatRsp> rspList) {
		// A warning is logged only when producer topics exist, so a context with only consumers
		// stays quiet.
		if (rspList == null || rspList.size() == 0) {
			// 返回空的情况下，不进行任何相关操作
			if (producerTopics.size() > 0) {
				LOGGER.warn("[DMG] heartbeat response list size is 0!");
			}
			return;
		}
		for (HeartbeatRsp rsp : rspList) {
			String topic = rsp.getTopic();
			// Only topics registered by a local client that already have a limiter in the registry
			// are adjusted. Nothing is created here.
			if (!(producerTopics.contains(topic) || consumerTopics.contains(topic))) {
				// 未发现映射关系，无需重新计算
				continue;
			}
			// The ID comes from getBaseID, which caches it per topic, with this context's project
			// and app codes.
			BaseID ID = getBaseID(topic, dmgConfigs.getProjectCode(), dmgConfigs.getAppCode());
			if (!RateLimiterRegistryCurator.get().contains(ID)) {
				continue;
			}
			int totalLimit = rsp.getTotalLimit();
			int instNums = rsp.getInstNums();
			// The cluster-wide total and the instance count from the reply go to LimitUtil for a
			// rate, which then passes through its check before renewRateGently applies it. The log
			// line appears only when the registry reports a renewal.
			double permits = LimitUtil.computePermits(topic, totalLimit, instNums);
			permits = LimitUtil.checkPermits(topic, permits);
			boolean renewed = RateLimiterRegistryCurator.get().renewRateGently(ID, permits);
			if (renewed) {
				LOGGER.info(
						"update produce rate limit. ID: {}, update to {} with inst nums {}.",
						ID.toString(), permits, instNums);
			}
		}
	}

	/**
	 * 获取topic对应的限流ID，按topic缓存
	 */
	public BaseID getBaseID(String topic, String projectCode, String appCode) {
		// The cache is keyed by topic only, so a later call for the same topic returns the first
		// ID even when it passes different project or app codes.
		if (rateIDMap.containsKey(topic)) {
			return rateIDMap.get(topic);
		}
		BaseID ID = new BaseID();
		// The ownership is the lowercased DMG enum name plus _sdk, that is dmg_sdk. The action is
		// always Producer, and the qualifier is zone-flowGroup: zone z1 and group g1 give z1-g1.
		ID.setOwnership(String.format("%s_sdk", BaseEnum.Midware.DMG.name().toLowerCase()));
		ID.setProjectCode(projectCode);
		ID.setAppCode(appCode);
		ID.setResourceType(BaseEnum.Resource.RateLimiter.name());
		ID.setKey(topic);
		ID.setAction(Role.Producer.name());
		ID.setQualifier(String.format("%s-%s", dmgConfigs.getZoneCode(),
				dmgConfigs.getFlowGroupCode()));
		rateIDMap.put(topic, ID);
		return ID;
	}

	/**
	 * Throws DMGFlowControlException when the permits are refused, with the topic, the requested
	 * permits and the current rate in the message. A missing limiter is only logged, so the call
	 * returns and the caller goes on without a limit.
	 */
	public void tryAcquireQuietly(RateLimiterRegistry rateLimiterRegistry, BaseID ID, int permits)
			throws DMGFlowControlException {
		try {
			if (!rateLimiterRegistry.tryAcquire(ID, permits)) {
				throw new DMGFlowControlException(String.format(
						"topic %s produce try acquire %s exceeds rate limit %s, "
								+ "trigger flow control and fail fast! ", ID.getKey(), permits,
						rateLimiterRegistry.getRate(ID)));
			}
		} catch (RateLimiterNotFoundException e) {
			LOGGER.warn(e.getMessage());
		}
	}

	/**
	 * 开启指标服务
	 */
	protected void startMetricServer() {
		// All four calls act on the static server created in initService. The control handler uses
		// this context's secret key.
		archHttpServer.createAndStartServer(true);
		archHttpServer.addControlHandler(getSecretKey());
		archHttpServer.addMetricsHandler();
		archHttpServer.addHealthHandler();
		LOGGER.info("metrics server started.");
	}

	/**
	 * 注册默认的shutdownHook
	 */
	protected void addShutdownHook() {
		// Each constructed context adds its own hook, and each hook calls shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				shutdown();
			}
		}));
	}

	/**
	 * Consumers are destroyed during the loop, while every other role is collected and destroyed
	 * afterwards, so producers outlive consumers.
	 */
	private void shutdown() {
		LOGGER.info("shutdown {} sdk ...", getMQType());
		List<ClientTemplate> producers = new ArrayList<ClientTemplate>();
		for (ClientTemplate c : clients) {
			if (c.getRole().equals(Role.Consumer)) {
				c.doDestroy();
			} else {
				producers.add(c);
			}
		}
		// 存在部分producer需要在consumer关闭之后进行，故在此处单独执行shutdown
		for (ClientTemplate p : producers) {
			p.doDestroy();
		}
	}

	/**
	 * Topics go into the role's set before the client is listed, and an unknown role throws before
	 * anything is added. The version map keeps one entry per MQ type name, and a later
	 * registration overwrites it with this context's version.
	 */
	protected synchronized void registClient(ClientTemplate client) {
		switch (client.getRole()) {
		case Producer:
			producerTopics.addAll(client.getClientTopics());
			break;
		case Consumer:
			consumerTopics.addAll(client.getClientTopics());
			break;
		default:
			throw new DMGException("unknown dmg role!");

		}
		clients.add(client);
		versions.put(client.getMqType().name(), dmgConfigs.getVersion());
	}

	/**
	 * Shadow consumers leave the list but keep their entries in the cluster cache. Other clients'
	 * permission keys are evicted, so the next lookup refills from the clients that remain.
	 */
	protected void unregistClient(ClientTemplate client) {
		clients.remove(client);
		if (client instanceof ConsumerClientTemplate
				&& ((ConsumerClientTemplate) client).isShadowConsumer()) {
			// 该情况需排除影子消费组件
			return;
		}
		List<Cluster.Permission> perms = client.getPerms();
		if (perms != null) {
			for (Cluster.Permission perm : perms) {
				String permKey = perm.getPermKey();
				clusterInfoMap.remove(permKey);
			}
		}
	}

	/**
	 * 获取所有生产者权限
	 * 
	 * @return
	 */
	public List<Cluster.Permission> getAllWritePermissions() {
		// The HashSet merges permissions that several producers share, by Permission equality, and
		// the returned order is unspecified.
		Set<Cluster.Permission> perms = new HashSet<Cluster.Permission>();
		for (ClientTemplate client : clients) {
			if (client.getRole() == Role.Producer) {
				perms.addAll(client.getAllWritePermissions());
			}
		}
		return new ArrayList<Cluster.Permission>(perms);
	}

	public String getSecretKey() {
		return authInfo.getSecretKey();
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public DMGConfigs getDmgConfigs() {
		return dmgConfigs;
	}

	public void setDmgConfigs(DMGConfigs dmgConfigs) {
		this.dmgConfigs = dmgConfigs;
	}

	public AuthService getAuthService() {
		return authService;
	}

	public void setAuthService(AuthService authService) {
		this.authService = authService;
	}

	public ArchHttpClient getArchHttpClient() {
		return archHttpClient;
	}

	public ArchHttpServer getArchHttpServer() {
		return archHttpServer;
	}

	/**
	 * This and the getters below return the shared static collections themselves, not copies, so a
	 * caller's changes affect every context.
	 */
	public List<ClientTemplate> getClients() {
		return clients;
	}

	public Set<String> getProducerTopics() {
		return producerTopics;
	}

	public Set<String> getConsumerTopics() {
		return consumerTopics;
	}

	public Map<String, String> getVersions() {
		return versions;
	}

	public ConcurrentHashMap<String, BaseID> getRateIDMap() {
		return rateIDMap;
	}
}
