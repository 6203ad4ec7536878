package com.evsaria.picanim.controllers;

import android.graphics.Bitmap;

import com.evsaria.picanim.beans.NDES_Point;

import java.util.List;
import java.util.Stack;

public class NDES_HistoryController {
    private static NDES_HistoryController instance;
    private int count = 0;
    private int limit = 30;
    private Bitmap lastBitmap = null;
    private Stack<ObjetoHistoria> undoStack = new Stack<ObjetoHistoria>();
    private Stack<ObjetoHistoria> redoStack = new Stack<ObjetoHistoria>();

    private NDES_HistoryController() {
        reset();
    }

    /**
     * Reseta a o controle do histórico de desfazer (undo)
     */
    public void reset() {
        count = 0;
        redoStack.clear();
        undoStack.clear();
        // Restored because trimHistory keeps raising limit. lastBitmap is left as it is.
        limit = 30;
    }

    //Para não consumir muita memoria coloco um limite e deleta caso exceda este limite.
    private void trimHistory() {
        try {
            // Once count reaches limit, every entry of the oldest step is dropped and limit is
            // raised by one, so each later push trims again and about 30 steps are kept. Stack is
            // a Vector, so index 0 is the oldest entry. An empty stack throws here, and the catch
            // absorbs it.
            if (count >= limit) {
                limit++;
                int step = undoStack.get(0).step;
                while (!undoStack.isEmpty() && undoStack.get(0).step == step) {
                    undoStack.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Adiciona um objeto de ponto de imagem à stack de controle de undo
     * @param point Point Object
     * @param Adicionado indica se o ponto foi adicionado
     */
    public void pushPoint(NDES_Point point, boolean Adicionado) {
        undoStack.push(new ObjetoHistoria(count, point, Adicionado));
        // A new action invalidates everything that could be redone.
        redoStack.clear();
        trimHistory();
        count++;
    }

    /***
     * Adiciona objetos de ponto de imagem à stack de controle de undo
     * @param Adicionado indica se os pontos foram adicionados
     */
    public void pushPoints(List<NDES_Point> points, boolean Adicionado) {
        // All entries from one call share the same step, so they are trimmed as a group. An empty
        // list still advances count without pushing anything.
        for (NDES_Point e : points) {
            undoStack.push(new ObjetoHistoria(count, e, Adicionado));
        }
        redoStack.clear();
        trimHistory();
        count++;
    }

    /***
     * Adiciona um objeto de bitmap à stack de controle de undo
     * @param bitmapInicial Bitmap inicial
     * @param bitmapFinal Bitmap final
     * @param Adicionado indica se o bitmap foi adicionado
     */
    public void pushBitmap(Bitmap bitmapInicial, Bitmap bitmapFinal, boolean Adicionado) {
        // Only the most recent final bitmap is kept, outside the stack.
        lastBitmap = bitmapFinal;
        undoStack.push(new ObjetoHistoria(count, bitmapInicial, Adicionado));
        redoStack.clear();
        trimHistory();
        count++;
    }

    public static NDES_HistoryController getInstance() {
        if (instance == null) {
            instance = new NDES_HistoryController();
        }
        return instance;
    }

    public static class ObjetoHistoria {
        Bitmap bitmap;
        NDES_Point point;
        boolean Adicionado;
        int step = -1;
        /**
         * True only for entries built by the bitmap constructor. Both constructors overwrite step.
         */
        boolean hasBitmap = false;

        public ObjetoHistoria(int step, Bitmap b, boolean Adicionado) {
            bitmap = b;
            this.Adicionado = Adicionado;
            this.step = step;
            hasBitmap = true;
        }

        public ObjetoHistoria(int step, NDES_Point e, boolean Adicionado) {
            this.step = step;
            point = e;
            this.Adicionado = Adicionado;
        }
    }

}
