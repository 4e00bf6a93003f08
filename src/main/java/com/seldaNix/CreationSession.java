/*
 * Package-private fields and no methods; other classes in this package set them directly.
 */
package com.seldaNix;

import org.bukkit.Material;

// 正在创建的传送点
public class CreationSession {
    String name;
    Material icon;
    boolean isPublic;
    Material recommendedIcon;
}
