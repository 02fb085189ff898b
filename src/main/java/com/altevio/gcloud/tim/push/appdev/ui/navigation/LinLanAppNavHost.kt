/*
 * Hosts the app's Compose navigation: one NavHost starts at the splash route, and buildNavGraph
 * fills its graph with every destination. Each screen gets callbacks that navigate or pop on the
 * single NavHostController created in LinLanAppNavHost. Alongside the graph, an effect watches the
 * stored session and the current route, and sends a logged-out user with no refresh token to Login
 * unless they are on a public route. Small values travel as route arguments, some read back
 * through URLDecoder; forwarded messages and merged-message details are put on ForwardBus or
 * MergerDetailBus just before navigating, and cleared when that screen closes. The host's
 * coroutine scope and context are passed down so forwarding and card sending can outlive the
 * screen that started them and can show toasts.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.notify.LinLanNotifyRouter
import kotlinx.coroutines.flow.collectLatest
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanForgotPasswordScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanLoginScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanRegisterScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanSplashScreen
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanReportScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanAddFriendScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanAntiFraudScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanBlacklistScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChangePasswordScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDeviceProtectionScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDevicesScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanEditProfileScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanHelpScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanMessageNotifyScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanRealnameScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanSecurityPrivacyScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanTeenModeScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.ChatSearchBus
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardBus
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChatSearchScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardPayload
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardTarget
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardTargetScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanMergerDetailScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChatScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanFriendDetailScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanFriendRequestsScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanLegalWebScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanMainScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanRunPlanScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanRunScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.MergerDetailBus
import androidx.compose.runtime.State
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanCreateGroupScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupDetailScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupManageScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupMembersScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupNoticeScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanJoinedGroupsScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LinLanAppNavHost() {
    // The controller is remembered across recompositions, so every callback built in this file
    // works on the same back stack.
    val navigationController = rememberNavController()
    // This scope is tied to this composable's lifetime. Coroutines launched through it by the
    // forward and card destinations keep running after their screen is popped, and are cancelled
    // only when the host leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // The value is null until the session store's flow first emits. The redirect effect below
    // treats null as not known yet and does nothing.
    val session by LinLanAppContainer.sessionStore()
        .sessionFlow.collectAsState(initial = null)
    // This updates on every navigation. currentRoute is the destination's route pattern, with its
    // placeholders, not the filled-in path, so it can be compared with the route constants below.
    val backStackEntry by navigationController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // 登录态失效时导航到 Login。
    LaunchedEffect(session?.isLoggedIn, currentRoute) {
        // These routes can be used without a session. The effect is keyed on both the login flag
        // and the route, so it re-runs after each navigation and each login change, and these
        // routes never trigger the redirect.
        val publicRoutes = setOf(
            LinLanAppRoute.Splash.route,
            LinLanAppRoute.Login.route,
            LinLanAppRoute.Register.route,
            LinLanAppRoute.ForgotPassword.route,
            LinLanAppRoute.Legal.route
        )
        // This check covers the initial null from collectAsState, before the store has emitted
        // anything.
        if (session == null) return@LaunchedEffect
        // The effect continues only when isLoggedIn is exactly false; any other value ends it
        // here.
        if (session?.isLoggedIn != false) return@LaunchedEffect
        val refreshToken = session?.refreshToken
        // Worked case: isLoggedIn false with refreshToken "abc" stops here. With a refreshToken of
        // null, "" or "  ", the check falls through and the route is tested next.
        if (!refreshToken.isNullOrBlank()) {
            // 仍有 refresh token 时不跳转。
            return@LaunchedEffect
        }
        // A null route means there is no current destination yet. On a public route the user is
        // already somewhere a logged-out user may be.
        if (currentRoute == null || currentRoute in publicRoutes) return@LaunchedEffect
        // runCatching drops any exception thrown by the IM logout, so the navigation to Login
        // still happens.
        runCatching { LinLanImManager.logout() }
        // Example: the stack [Main, Chat], with isLoggedIn false and no refresh token, becomes
        // [Login]. Popping up to the graph id non-inclusively clears every destination above the
        // graph, and launchSingleTop avoids a duplicate Login when one is already on top.
        navigationController.navigate(LinLanAppRoute.Login.route) {
            popUpTo(navigationController.graph.id) { inclusive = false }
            launchSingleTop = true
        }
    }

    // 通知点击深链：先消费一次待处理的通知并导航，再持续收听 LinLanNotifyRouter 的新事件。
    OpenPendingNotificationEffect(navigationController)

    // Splash is the start destination. The builder lambda runs with NavGraphBuilder as its
    // receiver, which is passed on explicitly as this.
    NavHost(
        navController = navigationController,
        startDestination = LinLanAppRoute.Splash.route,
        builder = {
            buildNavGraph(
                navigationController,
                context,
                coroutineScope,
                this
            )
        }
    )
}

/**
 * Registers every destination of the app's navigation graph. The host's one controller, context
 * and coroutine scope are handed to the screens below.
 */
fun buildNavGraph(
    controller: NavHostController,
    context: Context,
    scope: CoroutineScope,
    builder: NavGraphBuilder,
) = with(builder) {
    // Each composable lambda runs with AnimatedContentScope as its receiver and the
    // NavBackStackEntry as it. Both are handed to the destination functions as plain parameters.
    composable(LinLanAppRoute.Splash.route) {
        splashDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Login.route) {
        loginDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Register.route) {
        registerDestination(controller, this, it)
    }
    composable(LinLanAppRoute.ForgotPassword.route) {
        forgotPasswordDestination(controller, this, it)
    }
    // legalWebRoute registers the Legal route together with its title and url string arguments.
    legalWebRoute(controller)
    composable(LinLanAppRoute.Main.route) {
        mainDestination(controller, this, it)
    }
    // The run tab's records and plans, opened from the main screen.
    composable(LinLanAppRoute.RunRecords.route) {
        // This is the same run screen as the main tab, shown with recordsOnly = true. Its chat
        // callback pushes a chat on top of the records.
        LinLanRunScreen(onOpenChat = { id, title, group -> controller.navigate(LinLanAppRoute.Chat.create(id, title, group)) }, recordsOnly = true)
    }
    composable(LinLanAppRoute.RunPlan.route) {
        // onOpenRecords pushes RunRecords above the plan, so back from the records returns to the
        // plan.
        LinLanRunPlanScreen(onBack = { controller.popBackStack() }, onOpenRecords = { controller.navigate(LinLanAppRoute.RunRecords.route) })
    }
    // Report's three arguments are declared as strings here and URL-decoded later by reportEntry.
    composable(
        route = LinLanAppRoute.Report.route,
        arguments = listOf(
            navArgument("targetId") { stringArgument() },
            navArgument("targetType") { stringArgument() },
            navArgument("targetName") { stringArgument() }
        )
    ) {
        it.reportEntry(controller)
    }
    composable(LinLanAppRoute.FriendRequests.route) {
        it.friendRequestsEntry(controller)
    }
    composable(LinLanAppRoute.Blacklist.route) {
        it.blacklistEntry(controller)
    }
    // friendAddRoute registers AddFriend by calling composable inside its own NavGraphBuilder
    // extension, rather than inline here.
    friendAddRoute(controller)
    composable(
        route = LinLanAppRoute.FriendDetail.route,
        arguments = listOf(
            navArgument("userId") { stringArgument() },
            navArgument("title") { stringArgument() }
        )
    ) {
        // The host's context is passed on for the toast shown after a friend is deleted.
        friendDetailContent(controller, context, this, it)
    }
    // The settings and account-safety screens of the me tab.
    composable(LinLanAppRoute.Realname.route) {
        realnameDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Devices.route) {
        devicesDestination(controller, this, it)
    }
    composable(LinLanAppRoute.DeviceProtection.route) {
        deviceProtectionDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Help.route) {
        helpDestination(controller, this, it)
    }
    composable(LinLanAppRoute.AntiFraud.route) {
        antiFraudDestination(controller, this, it)
    }
    composable(LinLanAppRoute.EditProfile.route) {
        it.editProfileEntry(controller)
    }
    composable(LinLanAppRoute.SecurityPrivacy.route) {
        it.securityPrivacyEntry(controller)
    }
    // Each of these three helpers registers one destination that takes no arguments.
    changePasswordRoute(controller)
    messageNotifyRoute(controller)
    teenModeRoute(controller)
    // conversationId and title are strings and isGroup is a boolean, declared through the shared
    // builder values further down this file.
    composable(
        route = LinLanAppRoute.Chat.route,
        arguments = listOf(
            navArgument("conversationId", conversationStringArgument),
            navArgument("title", conversationStringArgument),
            navArgument("isGroup", boolTypeArgument),
        ),
    ) {
        chatScreenEntry(controller, this, it)
    }
    // Only conversationId is passed. chatSearchEntry decodes it before reporting a chosen result.
    composable(
        route = LinLanAppRoute.ChatSearch.route,
        arguments = listOf(navArgument("conversationId", chatSearchStringArgument)),
    ) {
        chatSearchEntry(controller, this, it)
    }
    // Forward declares no arguments. The messages to forward come from ForwardBus, which the chat
    // screen fills just before navigating here.
    composable(LinLanAppRoute.Forward.route) {
        forwardSelectorContent(controller, context, scope, this, it)
    }
    // MergerDetail also has no arguments. The chat screen puts the message on MergerDetailBus
    // before opening it.
    composable(LinLanAppRoute.MergerDetail.route) {
        mergerDetailContent(controller, this, it)
    }
    // Inside navArgument's block, this is the NavArgumentBuilder, which boolArgument takes as a
    // plain parameter.
    composable(
        route = LinLanAppRoute.PickContactCard.route,
        arguments = listOf(
            navArgument("conversationId") { stringArgument() },
            navArgument("isGroup") { boolArgument(this) },
        ),
    ) {
        pickContactCardContent(controller, scope, context, this, it)
    }
    // Both values are URL-decoded by shareGroupCardContent before use.
    composable(
        route = LinLanAppRoute.ShareGroupCard.route,
        arguments = listOf(
            navArgument("groupId", stringTypeArgument),
            navArgument("title", stringTypeArgument),
        ),
    ) {
        shareGroupCardContent(controller, scope, context, this, it)
    }
    composable(LinLanAppRoute.JoinedGroups.route) {
        it.joinedGroupsEntry(controller)
    }
    groupCreateRoute(controller)
    // groupDestinations adds the detail, notice, manage and members destinations, each keyed by a
    // groupId argument.
    groupDestinations(controller)
}

@Composable
private fun splashDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // remember(navController) keeps one lambda instance while the controller stays the same, so
    // the splash screen gets an equal callback on each recomposition. The trailing Unit fixes the
    // lambda's return type.
    val onContinue = remember(navController) {
        { isLogin: Boolean ->
            navController.navigate(
                route = if (isLogin) LinLanAppRoute.Main.route else LinLanAppRoute.Login.route
            ) {
                // Popping Splash inclusively leaves Main or Login at the bottom, so back from
                // there does not return to the splash. For example, [Splash] becomes [Main] when
                // isLogin is true and [Login] when it is false.
                popUpTo(LinLanAppRoute.Splash.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    // Legal opens on top of the splash, which stays on the stack, so back returns to it.
    val onPrivacy = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanSplashScreen(onContinue, onPrivacy)
}

@Composable
private fun loginDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onLogin = remember(navController) {
        {
            // Popping Login inclusively puts Main in its place: [Login] becomes [Main], and back
            // then does not return to the login form.
            navController.navigate(LinLanAppRoute.Main.route) {
                popUpTo(LinLanAppRoute.Login.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    val onRegister = remember(navController) {
        {
            // Register and ForgotPassword are pushed above Login, which stays below them for back
            // navigation.
            navController.navigate(LinLanAppRoute.Register.route)
            Unit
        }
    }
    val onForgotPassword = remember(navController) {
        {
            navController.navigate(LinLanAppRoute.ForgotPassword.route)
            Unit
        }
    }
    val onLegal = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanLoginScreen(onLogin, onRegister, onForgotPassword, onLegal)
}

@Composable
private fun registerDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onRegisterSuccess = remember(navController) {
        {
            // When Register was opened from Login, the stack [Login, Register] becomes [Main],
            // because popping up to Login inclusively removes both.
            navController.navigate(LinLanAppRoute.Main.route) {
                popUpTo(LinLanAppRoute.Login.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    val onBack = remember(navController) {
        {
            // Nothing to pop back to: replace the register screen with login.
            if (!navController.popBackStack()) {
                // This runs only when popBackStack reported that nothing was popped. Popping
                // Register inclusively keeps it from staying under the new Login.
                navController.navigate(LinLanAppRoute.Login.route) {
                    popUpTo(LinLanAppRoute.Register.route) {
                        inclusive = true
                    }
                }
            }
            Unit
        }
    }
    val onLegal = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanRegisterScreen(onRegisterSuccess, onBack, onLegal)
}

@Composable
private fun forgotPasswordDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            // popBackStack returns a Boolean; the trailing Unit makes the lambda return Unit
            // instead.
            navController.popBackStack()
            Unit
        }
    }

    LinLanForgotPasswordScreen(onBack)
}

private fun NavGraphBuilder.legalWebRoute(navController: NavHostController) {
    // title and url arrive as string arguments and are URL-decoded here. A missing argument
    // becomes "" first, and decoding "" gives "".
    composable(
        route = LinLanAppRoute.Legal.route,
        arguments = listOf(
            navArgument("title") { type = NavType.StringType },
            navArgument("url") { type = NavType.StringType },
        ),
    ) { backStack ->
        val title = URLDecoder.decode(
            backStack.arguments?.getString("title").orEmpty(),
            StandardCharsets.UTF_8.name(),
        )
        // URLDecoder turns "%2F" into "/" and "+" into a space, so a literal plus in the url
        // survives only if it arrives as "%2B". A malformed percent sequence makes decode throw
        // IllegalArgumentException.
        val url = URLDecoder.decode(
            backStack.arguments?.getString("url").orEmpty(),
            StandardCharsets.UTF_8.name(),
        )
        // onBack is remembered per controller within this destination's composition.
        LinLanLegalWebScreen(
            title = title,
            url = url,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

@Composable
internal fun mainDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // These lambdas are created anew on each recomposition of the main destination. All but one
    // push a route above Main; onLoggedOut is the exception and clears Main instead.
    LinLanMainScreen(
        onRealnameClick = { navController.navigate(LinLanAppRoute.Realname.route) },
        onDevicesClick = { navController.navigate(LinLanAppRoute.Devices.route) },
        onDeviceProtectionClick = { navController.navigate(LinLanAppRoute.DeviceProtection.route) },
        onHelpClick = { navController.navigate(LinLanAppRoute.Help.route) },
        onAntiFraudClick = { navController.navigate(LinLanAppRoute.AntiFraud.route) },
        onChatClick = { conversationId, title, isGroup ->
            navController.navigate(LinLanAppRoute.Chat.create(conversationId, title, isGroup))
        },
        onAddFriendClick = { navController.navigate(LinLanAppRoute.AddFriend.route) },
        onCreateGroupClick = { navController.navigate(LinLanAppRoute.CreatePublicGroup.route) },
        onFriendClick = { identifier, title ->
            navController.navigate(LinLanAppRoute.FriendDetail.create(identifier, title))
        },
        onFriendRequestsClick = { navController.navigate(LinLanAppRoute.FriendRequests.route) },
        // The remaining handlers are defined elsewhere in this file.
        onBlacklistClick = { onBlacklistClick(navController) },
        onJoinedGroupsClick = { onJoinedGroupsClick(navController) },
        onEditProfileClick = { onEditProfileClick(navController) },
        onSecurityPrivacyClick = { onSecurityPrivacyClick(navController) },
        onMessageNotifyClick = { onMessageNotifyClick(navController) },
        onTeenModeClick = { onTeenModeClick(navController) },
        onLegalClick = { title, url -> onLegalClick(navController, title, url) },
        onLoggedOut = { onLoggedOut(navController) },
        onRunRecordsClick = { navController.navigate(LinLanAppRoute.RunRecords.route) },
        onRunPlanClick = { navController.navigate(LinLanAppRoute.RunPlan.route) },
    )
}

// The me menu's entries of the main screen.
private fun onBlacklistClick(navController: NavHostController) {
    navController.navigateToBlacklist()
}

private fun onJoinedGroupsClick(navController: NavHostController) {
    navController.navigateToJoinedGroups()
}

private fun onEditProfileClick(navController: NavHostController) {
    navController.navigateToEditProfile()
}

private fun onSecurityPrivacyClick(navController: NavHostController) {
    navController.navigateToSecurityPrivacy()
}

private fun onMessageNotifyClick(navController: NavHostController) {
    navController.navigateToMessageNotify()
}

private fun onTeenModeClick(navController: NavHostController) {
    navController.navigateToTeenMode()
}

private fun onLegalClick(navController: NavHostController, title: String, url: String) {
    navController.navigateToLegal(title, url)
}

private fun onLoggedOut(navController: NavHostController) {
    // This goes through navigateToLogin, which removes Main and everything above it.
    navController.navigateToLogin()
}

internal fun NavHostController.navigateToBlacklist() {
    // Each of these helpers pushes its route on top of the current stack with default options.
    navigate(LinLanAppRoute.Blacklist.route)
}

internal fun NavHostController.navigateToJoinedGroups() {
    navigate(LinLanAppRoute.JoinedGroups.route)
}

internal fun NavHostController.navigateToEditProfile() {
    navigate(LinLanAppRoute.EditProfile.route)
}

internal fun NavHostController.navigateToSecurityPrivacy() {
    navigate(LinLanAppRoute.SecurityPrivacy.route)
}

internal fun NavHostController.navigateToMessageNotify() {
    navigate(LinLanAppRoute.MessageNotify.route)
}

internal fun NavHostController.navigateToTeenMode() {
    navigate(LinLanAppRoute.TeenMode.route)
}

internal fun NavHostController.navigateToLegal(
    title: String,
    url: String,
) {
    navigate(LinLanAppRoute.Legal.create(title, url))
}

internal fun NavHostController.navigateToLogin() {
    // Example: [Main, SecurityPrivacy] becomes [Login], because securityLogoutOptions pops up to
    // Main inclusively.
    navigate(LinLanAppRoute.Login.route) {
        securityLogoutOptions(this)
    }
}

/**
 * The function takes the builder as a parameter, so navigateToLogin and the security screen's
 * logout share one pop rule.
 */
internal fun securityLogoutOptions(options: NavOptionsBuilder) {
    options.popUpTo(LinLanAppRoute.Main.route) {
        inclusive = true
    }
}

// Route arguments of the report and friend detail destinations are plain strings.
internal fun NavArgumentBuilder.stringArgument() {
    // This is called on navArgument's block receiver, as in navArgument("targetId") {
    // stringArgument() }.
    type = NavType.StringType
}

@Composable
internal fun NavBackStackEntry.reportEntry(navController: NavHostController) {
    // A missing argument becomes "" before decoding. Example: a targetName of "a%20b" reads as "a
    // b".
    val targetId = URLDecoder.decode(arguments?.getString("targetId").orEmpty(), StandardCharsets.UTF_8.name())
    val targetType = URLDecoder.decode(arguments?.getString("targetType").orEmpty(), StandardCharsets.UTF_8.name())
    val targetName = URLDecoder.decode(arguments?.getString("targetName").orEmpty(), StandardCharsets.UTF_8.name())
    LinLanReportScreen(
        targetId = targetId,
        targetType = targetType,
        targetName = targetName,
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.friendRequestsEntry(navController: NavHostController) {
    LinLanFriendRequestsScreen(
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.blacklistEntry(navController: NavHostController) {
    LinLanBlacklistScreen(
        onBack = { navController.popBackStack() },
    )
}

private fun NavGraphBuilder.friendAddRoute(navController: NavHostController) {
    // Chat and FriendDetail are pushed above AddFriend, so back from either returns to this
    // screen.
    composable(route = LinLanAppRoute.AddFriend.route) {
        LinLanAddFriendScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenChat = remember(navController) {
                { conversationId: String, conversationTitle: String, isGroup: Boolean ->
                    navController.navigate(
                        LinLanAppRoute.Chat.create(conversationId, conversationTitle, isGroup),
                    )
                }
            },
            onOpenFriendDetail = remember(navController) {
                { friendId: String, friendTitle: String ->
                    navController.navigate(
                        LinLanAppRoute.FriendDetail.create(friendId, friendTitle),
                    )
                }
            },
        )
    }
}

@Composable
private fun friendDetailContent(
    controller: NavHostController,
    context: android.content.Context,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // userId and title are used as received, with no URL decoding, unlike the report arguments.
    val userId = entry.arguments?.getString("userId") ?: ""
    val title = entry.arguments?.getString("title") ?: ""
    LinLanFriendDetailScreen(
        userId = userId,
        conversationTitle = title,
        onBack = { friendDetailBack(controller) },
        onStartChat = { convId, t, grp ->
            navigateToChat(controller, conversationId = convId, title = t, isGroup = grp)
        },
        onNavigateToReport = { targetId, type, name -> navigateToReport(controller, targetId = targetId, targetType = type, targetName = name) },
        onFriendDeleted = { onFriendDeleted(context, controller) },
    )
}

private fun friendDetailBack(controller: NavHostController) {
    controller.popBackStack()
}

private fun navigateToChat(controller: NavHostController, conversationId: String, title: String, isGroup: Boolean) {
    controller.navigate(LinLanAppRoute.Chat.create(conversationId, title, isGroup))
}

private fun navigateToReport(controller: NavHostController, targetId: String, targetType: String, targetName: String) {
    controller.navigate(LinLanAppRoute.Report.create(targetId = targetId, targetType = targetType, targetName = targetName))
}

/**
 * This shows a short toast through the host's context, then pops the detail screen.
 */
private fun onFriendDeleted(context: android.content.Context, controller: NavHostController) {
    Toast.makeText(context, "已删除好友", Toast.LENGTH_SHORT).show()
    controller.popBackStack()
}

@Composable
private fun realnameDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }

    LinLanRealnameScreen(onBack)
}

@Composable
private fun devicesDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }

    LinLanDevicesScreen(onBack)
}

@Composable
internal fun deviceProtectionDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Back pops this screen, returning to whichever screen pushed it.
    LinLanDeviceProtectionScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
internal fun helpDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    LinLanHelpScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
internal fun antiFraudDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    LinLanAntiFraudScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
internal fun NavBackStackEntry.editProfileEntry(navController: NavHostController) {
    LinLanEditProfileScreen(
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.securityPrivacyEntry(navController: NavHostController) {
    LinLanSecurityPrivacyScreen(
        onBack = { navController.popBackStack() },
        onOpenLegal = { title, url -> navController.navigateToLegal(title = title, url = url) },
        onOpenChangePassword = { navController.navigate(LinLanAppRoute.ChangePassword.route) },
        onLoggedOut = {
            navController.navigate(LinLanAppRoute.Login.route) {
                securityLogoutOptions(this)
            }
        },
    )
}

private fun NavGraphBuilder.changePasswordRoute(navController: NavHostController) {
    composable(route = LinLanAppRoute.ChangePassword.route) {
        LinLanChangePasswordScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

private fun NavGraphBuilder.messageNotifyRoute(navController: NavHostController) {
    composable(route = LinLanAppRoute.MessageNotify.route) {
        LinLanMessageNotifyScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

private fun NavGraphBuilder.teenModeRoute(navController: NavHostController) {
    composable(route = LinLanAppRoute.TeenMode.route) {
        LinLanTeenModeScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
/**
 * These builder values are passed as navArgument's second parameter. conversationStringArgument,
 * chatSearchStringArgument and stringTypeArgument all set the string type, and boolTypeArgument
 * sets the boolean type.
 */
internal val conversationStringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

internal val boolTypeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.BoolType }

@Composable
private fun chatScreenEntry(
    controller: NavHostController,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The raw argument goes to the chat screen, while decodedId is used to build the pick-card and
    // search routes below.
    val conversationId = entry.arguments?.getString("conversationId") ?: ""
    val decodedId = URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name())
    // Bundle.getBoolean returns false for a missing key, and a null bundle also gives false here.
    val isGroup = entry.arguments?.getBoolean("isGroup") ?: false
    val title = entry.arguments?.getString("title") ?: ""

    // ForwardBus.pending and MergerDetailBus.pending are set before navigating, because Forward
    // and MergerDetail declare no route arguments to carry the payload.
    LinLanChatScreen(
        onOpenRealname = { controller.navigate(LinLanAppRoute.Realname.route) },
        conversationId = conversationId,
        title = title,
        isGroup = isGroup,
        onBack = { controller.popBackStack() },
        onOpenGroupDetail = { id, name -> controller.navigate(LinLanAppRoute.GroupDetail.create(id, name)) },
        onOpenFriendDetail = { id, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(id, name)) },
        onForwardMessages = { msgs, isMerger, merTitle ->
                ForwardBus.pending = ForwardPayload(msgs, isMerger, merTitle)
                controller.navigate(LinLanAppRoute.Forward.route)
            },
        onOpenMergerDetail = { msg ->
                MergerDetailBus.pending = msg
                controller.navigate(LinLanAppRoute.MergerDetail.route)
            },
        onPickContactCard = {
                controller.navigate(LinLanAppRoute.PickContactCard.create(decodedId, isGroup))
            },
        onOpenChatSearch = {
                controller.navigate(LinLanAppRoute.ChatSearch.create(decodedId))
            },
    )
}

internal val chatSearchStringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
private fun chatSearchEntry(
    controller: NavHostController,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The id is decoded once for the bus, while the screen receives the raw argument.
    val conversationId = entry.arguments?.getString("conversationId") ?: ""
    val decodedId = URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name())
    // onResult hands ChatSearchBus the decoded id and the message's msgID, using "" when msgID is
    // null, then pops back to the screen below.
    LinLanChatSearchScreen(
        conversationId = conversationId,
        onBack = { controller.popBackStack() },
        onResult = { msg ->
            ChatSearchBus.select(decodedId, msg.msgID ?: "")
            controller.popBackStack()
        },
    )
}

internal val stringTypeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
private fun forwardSelectorContent(
  controller: NavHostController,
  context: android.content.Context,
  scope: CoroutineScope,
  animatedScope: AnimatedContentScope,
  entry: NavBackStackEntry,
) {
  // This is configured for choosing conversations, with the group list shown.
  ForwardTargetScreen(
    onClose = { forwardSelectorBack(controller) },
    onMultiTargetsSelected = { targets -> forwardTargetsSelected(controller, context, scope, targets) },
    screenTitle = "选择会话",
    showGroupList = true,
  )
}

private fun forwardSelectorBack(controller: NavHostController) {
  // Clearing the payload on close keeps an old selection from being forwarded the next time
  // Forward opens.
  ForwardBus.pending = null
  controller.popBackStack()
}

private fun forwardTargetsSelected(controller: NavHostController, context: android.content.Context, scope: CoroutineScope, targets: List<ForwardTarget>) {
  // The payload is read and cleared in one step, so a second call finds pending null and only pops
  // back. Example: with a payload but empty targets, it is cleared and the screen pops. With a
  // payload and two targets, a toast shows and forwardToTargets is launched.
  val pending = ForwardBus.pending
  ForwardBus.pending = null
  if (pending == null || targets.isEmpty()) {
    controller.popBackStack()
    return
  }
  Toast.makeText(context, "正在转发…", Toast.LENGTH_SHORT).show()
  // The host's scope is used, so this coroutine is not cancelled when the Forward destination
  // leaves the back stack.
  scope.launch { forwardToTargets(targets, pending, context, controller) }
}

@Composable
private fun mergerDetailContent(controller: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
  LinLanMergerDetailScreen(onBack = { mergerDetailBack(controller) })
}

private fun mergerDetailBack(controller: NavHostController) {
  // Clearing the bus means the merged message is not kept after its screen closes.
  MergerDetailBus.pending = null
  controller.popBackStack()
}

// Declares a route argument as a boolean.
private fun boolArgument(builder: NavArgumentBuilder) {
  // This has the same effect as boolTypeArgument, written as a function that takes the builder
  // explicitly.
  builder.type = NavType.BoolType
}

@Composable
private fun pickContactCardContent(
  controller: NavHostController,
  scope: CoroutineScope,
  context: android.content.Context,
  animatedScope: AnimatedContentScope,
  entry: NavBackStackEntry,
) {
    val encodedId = entry.arguments?.getString("conversationId") ?: ""
    // The conversation id is URL-decoded before its prefix is stripped.
    val decodedId = URLDecoder.decode(encodedId, StandardCharsets.UTF_8.name())
    val isGroup = entry.arguments?.getBoolean("isGroup") ?: false
    // Each removePrefix strips at most one leading match. "c2c_u42" gives "u42", "group_g7" gives
    // "g7", and an id with neither prefix is kept as is.
    val rawId = decodedId.removePrefix("c2c_").removePrefix("group_")
    // This picker shows the name-card tab, and each pick sends into the conversation named by
    // rawId.
    ForwardTargetScreen(
      onClose = { chatBack(controller) },
      onTargetPicked = { uid, gid, name -> sendPickedContactCard(scope, isGroup, rawId, context, controller, uid, gid, name) },
      screenTitle = "选择名片",
      showNameCardTab = true,
    )
}

private fun chatBack(controller: NavHostController) {
  controller.popBackStack()
}

private fun sendPickedContactCard(scope: CoroutineScope, isGroup: Boolean, rawId: String, context: android.content.Context, controller: NavHostController, uid: String?, gid: String?, name: String) {
  // A pick without a user id returns here, so only user picks send a card. Sending runs in the
  // host's scope.
  val userId = uid ?: return
  scope.launch { sendContactCard(userId, name, rawId, isGroup, context, controller) }
}

@Composable
private fun shareGroupCardContent(
  controller: NavHostController,
  scope: CoroutineScope,
  context: android.content.Context,
  animatedScope: AnimatedContentScope,
  entry: NavBackStackEntry,
) {
    val encodedId = entry.arguments?.getString("groupId") ?: ""
    // The group id and the title are both decoded before they reach sendGroupCard through the pick
    // callback.
    val groupId = URLDecoder.decode(encodedId, StandardCharsets.UTF_8.name())
    val encodedTitle = entry.arguments?.getString("title") ?: ""
    val groupTitle = URLDecoder.decode(encodedTitle, StandardCharsets.UTF_8.name())
    ForwardTargetScreen(
      onClose = { groupBack(controller) },
      onTargetPicked = { uid, gid, name -> sendGroupCardToTarget(scope, groupId, groupTitle, context, controller, uid, gid, name) },
    )
}

private fun groupBack(controller: NavHostController) {
  controller.popBackStack()
}

private fun sendGroupCardToTarget(scope: CoroutineScope, groupId: String, groupTitle: String, context: android.content.Context, controller: NavHostController, uid: String?, gid: String?, name: String) {
  // Both uid and gid are passed on as picked, together with the decoded group id and title, and
  // the work runs in the host's scope.
  scope.launch { sendGroupCard(groupId, groupTitle, uid, gid, name, context, controller) }
}

// The composable destination for joined groups.

@Composable
internal fun NavBackStackEntry.joinedGroupsEntry(navController: NavHostController) {
    LinLanJoinedGroupsScreen(
        onBack = { navController.popBackStack() },
        onOpenChat = { conversationId, title, isGroup ->
            navController.navigate(
                LinLanAppRoute.Chat.create(
                    conversationId,
                    title,
                    isGroup,
                ),
            )
        },
    )
}

// The group-creation route, and the callbacks it passes on.

private fun NavGraphBuilder.groupCreateRoute(navController: NavHostController) {
    composable(route = LinLanAppRoute.CreatePublicGroup.route) {
        LinLanCreateGroupScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onCreated = remember(navController) {
                { groupId: String, groupName: String ->
                    navController.navigate(LinLanAppRoute.Chat.create("group_$groupId", groupName, true)) {
                        // popUpTo(Main) is non-inclusive, so [Main, CreatePublicGroup] becomes
                        // [Main, Chat]. A groupId of "g7" opens conversation "group_g7" as a
                        // group.
                        popUpTo(LinLanAppRoute.Main.route)
                    }
                }
            },
        )
    }
}

// Destinations for the group screens. Each one reads its "groupId" string argument,
// falling back to an empty string when it is missing.
internal fun NavGraphBuilder.groupDestinations(controller: NavHostController) {
    composable(
        route = LinLanAppRoute.GroupDetail.route,
        arguments = listOf(
            navArgument("groupId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
        ),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        val title = entry.arguments?.getString("title") ?: ""
        // The screen itself receives the raw groupId and title; the decoded pair is used only for
        // the share-card route.
        val decodedGroupId = URLDecoder.decode(groupId, StandardCharsets.UTF_8.name())
        val decodedTitle = URLDecoder.decode(title, StandardCharsets.UTF_8.name())
        // The callbacks are passed by position, so their order must match
        // LinLanGroupDetailScreen's parameter list.
        LinLanGroupDetailScreen(
            groupId,
            title,
            { controller.popBackStack() },
            { conversationId, chatTitle, isGroup ->
                controller.navigate(LinLanAppRoute.Chat.create(conversationId, chatTitle, isGroup))
            },
            { gid -> controller.navigate(LinLanAppRoute.GroupNotice.create(gid)) },
            { gid -> controller.navigate(LinLanAppRoute.GroupManage.create(gid)) },
            { gid -> controller.navigate(LinLanAppRoute.GroupMembers.create(gid)) },
            { targetId, targetType, targetName ->
                controller.navigate(LinLanAppRoute.Report.create(targetId, targetType, targetName))
            },
            { controller.navigate(LinLanAppRoute.ShareGroupCard.create(decodedGroupId, decodedTitle)) },
            {
                // Go back to the main screen if it is on the back stack, otherwise open it
                // and drop the splash screen below it.
                if (!controller.popBackStack(LinLanAppRoute.Main.route, false)) {
                    // Example: [Main, Chat, GroupDetail] pops back to [Main]. When Main is absent,
                    // Splash and everything above it are popped and Main is pushed, so [Splash,
                    // GroupDetail] becomes [Main].
                    controller.navigate(LinLanAppRoute.Main.route) {
                        popUpTo(LinLanAppRoute.Splash.route) {
                            inclusive = true
                        }
                    }
                }
            },
        )
    }

    composable(
        route = LinLanAppRoute.GroupNotice.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        // groupId is used as received, with no URL decoding, here and in the two destinations that
        // follow.
        LinLanGroupNoticeScreen(
            groupId,
            { controller.popBackStack() },
        )
    }

    composable(
        route = LinLanAppRoute.GroupManage.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        // Member taps push FriendDetail above the manage screen, so back returns to the member
        // list.
        LinLanGroupManageScreen(
            groupId,
            { controller.popBackStack() },
            { userId, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(userId, name)) },
        )
    }

    composable(
        route = LinLanAppRoute.GroupMembers.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        LinLanGroupMembersScreen(
            groupId,
            { controller.popBackStack() },
            { userId, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(userId, name)) },
        )
    }
}

// Readers for the host's session and back stack states.
private fun currentAuthSession(state: State<AuthSession>): AuthSession = state.value

private fun currentBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value
