// Stand-in for Minecraft 1.21.1's ChatFormatting: the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting { GREEN, GOLD, RED, YELLOW }
