package com.zenvozo.ade.ui.screen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 布局注解
 * </p>
 * Names the resources of a screen; each is looked up by name (UiUtils.deserializeResource), and an
 * empty or unknown name means there is none. Subclasses inherit it.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layout {

    // layout (or, for a settings screen, xml) resource
    String layoutName() default "";

    // id of the Toolbar that becomes the action bar
    String toolbarName() default "";

    // menu resource of the options menu
    String optionsMenuName() default "";

    // id of the DrawerLayout
    String drawerLayoutName() default "";
}
