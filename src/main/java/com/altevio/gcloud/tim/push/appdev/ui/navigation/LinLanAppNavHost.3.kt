package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanForgotPasswordScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanLoginScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanRegisterScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanSplashScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDevicesScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanRealnameScreen

@Composable
private fun splashDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Remembered per controller so the screen gets the same callback on every recomposition, and a
    // new one only if the controller changes.
    val onContinue = remember(navController) {
        { isLogin: Boolean ->
            navController.navigate(
                route = if (isLogin) LinLanAppRoute.Main.route else LinLanAppRoute.Login.route
            ) {
                // Dropping splash inclusive means back from main or login leaves the app instead
                // of reshowing splash.
                popUpTo(LinLanAppRoute.Splash.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    // Legal pages are pushed without popping, so back returns to splash.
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
            navController.navigate(LinLanAppRoute.Main.route) {
                // Login is removed so back from main does not return to the login form.
                popUpTo(LinLanAppRoute.Login.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    val onRegister = remember(navController) {
        {
            // Pushed on top of login, so popping register returns to it.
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
            navController.navigate(LinLanAppRoute.Main.route) {
                // Popping up to login inclusive clears both login and register, so back from main
                // never lands on an auth screen.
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
                navController.navigate(LinLanAppRoute.Login.route) {
                    // Register is dropped inclusive so login takes its place rather than stacking
                    // on top.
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
            // popBackStack returns a Boolean; the trailing Unit keeps this callback typed as
            // returning Unit.
            navController.popBackStack()
            Unit
        }
    }

    LinLanForgotPasswordScreen(onBack)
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
