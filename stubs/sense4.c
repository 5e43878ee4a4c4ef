/*
 * Stand-in for the USB security key and its vendor library, which can't be had here. Sense4Lib
 * loads it as "Sense4" and Sense4 as "sense4", a link to the same file, so both reach one device.
 *
 * The device lives in memory for the life of the process: an 8-byte ID, which is also its serial
 * number, a user PIN and a device PIN, and a root directory "\" of files and subdirectories, each
 * named by its ID in hex ("0001"). It does not emulate the key's program machine: executing a
 * program hands its request back as its reply. Every function returns one of Sense4Lib's S4_ codes.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define S4_SUCCESS                 0x00000000
#define S4_INVALID_PARAMETER       0x00000002
#define S4_INSUFFICIENT_BUFFER     0x00000011
#define S4_UNSUPPORTED             0x00000014
#define S4_FILE_NOT_FOUND          0x00006a82
#define S4_INSUFFICIENT_SECU_STATE 0x00006982
#define S4_DIRECTORY_EXIST         0x00006901
#define S4_FILE_EXIST              0x00006a80
#define S4_FILE_TYPE_MISMATCH      0x00006981
#define S4WF_INVALID_FILE_ID       0x00000102
#define S4WF_INVALID_PC_FILE       0x00000103
#define S4WF_INVALID_FLAGS         0x00000104
#define S4WF_INVALID_FILE_TYPE     0x00000106

#define S4_GET_SERIAL_NUMBER 0x0026
#define S4_EF_INFO           0x0032
#define S4_USER_PIN          0x000000a1
#define S4_DEV_PIN           0x000000a2
#define S4_RSA_PUBLIC_FILE   0x0006
#define S4_RSA_PRIVATE_FILE  0x0007
#define S4_EXE_FILE          0x0008
#define S4_DATA_FILE         0x0009
#define S4_XA_EXE_FILE       0x000b
#define S4_HEX_FILE          0x0a
#define S4_XA_HEX_FILE       0x0c
#define S4_CREATE_NEW        0x000000a5
#define S4_UPDATE_FILE       0x000000a6
#define S4_CREATE_ROOT_DIR   0x000000ab
#define S4_CREATE_SUB_DIR    0x000000ac

#define HANDLE   1          /* hLock of an open context */
#define USER_OK  1          /* bits of dev.verified */
#define DEV_OK   2
#define DIR      0          /* node types; the others are the EfType values of EFINFO */
#define EF_EXE   0x41
#define EF_DATA  0x42
#define EF_KEY   0x43
#define MAX_PROG 0x8000
#define HEX      "0123456789abcdefABCDEF"

typedef struct {            /* Sense4Lib.Sense4_CONTEXT, 92 bytes */
    unsigned int dwIndex, dwVersion, hLock;
    unsigned char reserve[12], bAtr[56], bID[8];
    unsigned int dwAtrLen;
} CONTEXT;

typedef struct { unsigned int dwS4OpenInfoSize, dwShareMode; } OPENINFO;
typedef struct {            /* Sense4Lib.S4CREATEDIRINFO with its S4NETCONFIG, 272 bytes */
    unsigned int dwS4CreateDirInfoSize;
    unsigned char szAtr[8];
    unsigned short dwLicenseMode, dwModuleCount, ModuleInfo[64][2];
} CREATEDIRINFO;
typedef struct { unsigned short EfID; unsigned char EfType; unsigned short EfSize; } EFINFO;

typedef struct node {       /* a directory or a file */
    int id;
    unsigned int type, size;
    unsigned char *data;
    struct node *child, *next;
} node;

static struct {
    unsigned char id[8], atr[8];
    unsigned char pin[2][24];
    unsigned int pinLen[2];
    int open, verified, hasRoot;
    node root, *cwd;
} dev = {
    .id = { 0x10, 0x32, 0x54, 0x76, 0x98, 0xba, 0xdc, 0xfe },
    .pin = { "12345678", "123456781234567812345678" },
    .pinLen = { 8, 24 },
    .hasRoot = 1,
    .cwd = &dev.root,
};

/* 0 when the context is open and the PINs named by the bits are verified, else the code to return. */
static int check(const CONTEXT *ctx, int pins)
{
    if (!ctx || !dev.open || ctx->hLock != HANDLE)
        return S4_INVALID_PARAMETER;
    return (dev.verified & pins) == pins ? S4_SUCCESS : S4_INSUFFICIENT_SECU_STATE;
}

static int pin_index(unsigned int type)
{
    return type == S4_USER_PIN ? 0 : type == S4_DEV_PIN ? 1 : -1;
}

static int pin_matches(int i, const unsigned char *code, unsigned int len)
{
    return code && len == dev.pinLen[i] && memcmp(code, dev.pin[i], len) == 0;
}

/* The ID that a name of one to four hex digits gives, or -1. */
static int name_id(const char *name)
{
    size_t len = name ? strlen(name) : 0;

    if (len < 1 || len > 4 || strspn(name, HEX) != len)
        return -1;
    return (int)strtol(name, NULL, 16);
}

/* The current directory, or NULL when the root is erased. */
static node *cwd(void)
{
    return dev.hasRoot ? dev.cwd : NULL;
}

static node *find(node *dir, int id)
{
    for (node *n = dir ? dir->child : NULL; n; n = n->next)
        if (n->id == id)
            return n;
    return NULL;
}

static node *add(node *dir, int id, unsigned int type)
{
    node *n = calloc(1, sizeof *n);

    n->id = id;
    n->type = type;
    n->next = dir->child;
    dir->child = n;
    return n;
}

/* Frees everything under a directory. */
static void drop(node *dir)
{
    while (dir->child) {
        node *n = dir->child;

        dir->child = n->next;
        drop(n);
        free(n->data);
        free(n);
    }
}

/* Creates or rewrites file id of the current directory: a copy of the len bytes of data, zero-padded to size. */
static int store(int id, unsigned int type, unsigned int flags, const void *data, unsigned int len, unsigned int size)
{
    node *n = find(cwd(), id);

    if (flags != S4_CREATE_NEW && flags != S4_UPDATE_FILE)
        return S4WF_INVALID_FLAGS;
    if (!cwd())
        return S4_FILE_NOT_FOUND;
    if (flags == S4_CREATE_NEW) {
        if (n)
            return S4_FILE_EXIST;
        n = add(cwd(), id, type);
    } else if (!n || n->type == DIR) {
        return S4_FILE_NOT_FOUND;
    }
    free(n->data);
    n->data = calloc(1, size + 1);
    memcpy(n->data, data, len);
    n->type = type;
    n->size = size;
    return S4_SUCCESS;
}

/* Reads a local file whole, with a NUL after it; NULL when it can't be read. */
static char *read_file(const char *path, long *size)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    char *buf = NULL;

    if (f && fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && (buf = malloc(*size + 1))) {
        rewind(f);
        if (fread(buf, 1, *size, f) == (size_t)*size) {
            buf[*size] = 0;
        } else {
            free(buf);
            buf = NULL;
        }
    }
    if (f)
        fclose(f);
    return buf;
}

/* Turns Intel HEX text into the program's bytes; returns the program's size, or -1 when malformed. */
static long parse_hex(char *text, unsigned char *prog)
{
    long size = 0;

    for (char *line = strtok(text, "\r\n"); line; line = strtok(NULL, "\r\n")) {
        size_t chars = strlen(line + 1), n = chars / 2;
        unsigned char rec[5 + 255], sum = 0;
        long end;

        if (line[0] != ':' || chars % 2 || n < 5 || n > sizeof rec || strspn(line + 1, HEX) != chars)
            return -1;
        for (size_t i = 0; i < n; i++) {
            sscanf(line + 1 + 2 * i, "%2hhx", &rec[i]);
            sum += rec[i];
        }
        if (sum != 0 || rec[0] != n - 5)
            return -1;
        if (rec[3] == 1)
            return size;
        end = (rec[1] << 8 | rec[2]) + rec[0];
        if (rec[3] != 0 || end > MAX_PROG)
            return -1;
        memcpy(prog + end - rec[0], rec + 4, rec[0]);
        if (end > size)
            size = end;
    }
    return -1;
}

int S4Startup(void)
{
    return S4_SUCCESS;
}

int S4Cleanup(void)
{
    return S4_SUCCESS;
}

int S4Enum(CONTEXT *pDevice, unsigned int *pdwBytes)
{
    if (!pdwBytes)
        return S4_INVALID_PARAMETER;
    if (!pDevice || *pdwBytes < sizeof *pDevice) {
        *pdwBytes = sizeof *pDevice;
        return S4_INSUFFICIENT_BUFFER;
    }
    memset(pDevice, 0, sizeof *pDevice);
    pDevice->dwVersion = 0x00020000;
    memcpy(pDevice->bAtr, dev.atr, sizeof dev.atr);
    pDevice->dwAtrLen = sizeof dev.atr;
    memcpy(pDevice->bID, dev.id, sizeof dev.id);
    *pdwBytes = sizeof *pDevice;
    return S4_SUCCESS;
}

int S4Open(CONTEXT *pDevice)
{
    if (!pDevice)
        return S4_INVALID_PARAMETER;
    pDevice->hLock = HANDLE;
    dev.open = 1;
    return S4_SUCCESS;
}

int S4OpenEx(CONTEXT *pDevice, OPENINFO *open)
{
    if (!open || open->dwS4OpenInfoSize != sizeof *open)
        return S4_INVALID_PARAMETER;
    return S4Open(pDevice);
}

int S4Close(CONTEXT *pDevice)
{
    int r = check(pDevice, 0);

    if (r)
        return r;
    pDevice->hLock = 0;
    dev.open = 0;
    dev.verified = 0;
    dev.cwd = &dev.root;
    return S4_SUCCESS;
}

int S4VerifyPin(CONTEXT *pDevice, const unsigned char *pbPinCode, unsigned int dwPinLen, unsigned int dwPinType)
{
    int r = check(pDevice, 0), i = pin_index(dwPinType);

    if (r)
        return r;
    if (i < 0)
        return S4_INVALID_PARAMETER;
    if (!pin_matches(i, pbPinCode, dwPinLen))
        return S4_INSUFFICIENT_SECU_STATE;
    dev.verified |= 1 << i;
    return S4_SUCCESS;
}

int S4ChangePin(CONTEXT *pDevice, const unsigned char *pbOldPinCode, unsigned int dwOldPinLen,
                const unsigned char *pbNewPinCode, unsigned int dwNewPinLen, unsigned int dwPinType)
{
    int r = check(pDevice, 0), i = pin_index(dwPinType);

    if (r)
        return r;
    if (i < 0 || !pbNewPinCode || dwNewPinLen == 0 || dwNewPinLen > sizeof dev.pin[0])
        return S4_INVALID_PARAMETER;
    if (!pin_matches(i, pbOldPinCode, dwOldPinLen))
        return S4_INSUFFICIENT_SECU_STATE;
    memcpy(dev.pin[i], pbNewPinCode, dwNewPinLen);
    dev.pinLen[i] = dwNewPinLen;
    return S4_SUCCESS;
}

/* Only the root, given as a null name, is erased. */
int S4EraseDir(CONTEXT *pDevice, const char *szDirName)
{
    int r = check(pDevice, DEV_OK);

    if (r)
        return r;
    if (szDirName)
        return S4_UNSUPPORTED;
    drop(&dev.root);
    dev.hasRoot = 0;
    dev.cwd = &dev.root;
    return S4_SUCCESS;
}

int S4CreateDir(CONTEXT *pDevice, const char *szDirName, unsigned int dwMaxFiles, unsigned int dwType)
{
    int r = check(pDevice, DEV_OK), id = name_id(szDirName);
    node *n;

    if (r)
        return r;
    if (dwType == S4_CREATE_ROOT_DIR) {
        if (dev.hasRoot)
            return S4_DIRECTORY_EXIST;
        dev.hasRoot = 1;
        return S4_SUCCESS;
    }
    if (dwType != S4_CREATE_SUB_DIR)
        return S4_UNSUPPORTED;
    if (!cwd())
        return S4_FILE_NOT_FOUND;
    if (id < 0)
        return S4_INVALID_PARAMETER;
    if ((n = find(cwd(), id)))
        return n->type == DIR ? S4_DIRECTORY_EXIST : S4_FILE_EXIST;
    add(cwd(), id, DIR);
    return S4_SUCCESS;
}

/* The root takes szAtr as the device's ATR. */
int S4CreateDirEx(CONTEXT *pDevice, const char *szDirName, unsigned int dwMaxFiles, unsigned int dwType,
                  CREATEDIRINFO *pCreate)
{
    int r;

    if (pCreate && pCreate->dwS4CreateDirInfoSize < sizeof *pCreate)
        return S4_INVALID_PARAMETER;
    r = S4CreateDir(pDevice, szDirName, dwMaxFiles, dwType);
    if (r == S4_SUCCESS && pCreate && dwType == S4_CREATE_ROOT_DIR)
        memcpy(dev.atr, pCreate->szAtr, sizeof dev.atr);
    return r;
}

int S4ChangeDir(CONTEXT *pDevice, const char *szDirName)
{
    int r = check(pDevice, 0);
    node *d;

    if (r)
        return r;
    if (szDirName && strcmp(szDirName, "\\") == 0)
        d = cwd() ? &dev.root : NULL;
    else
        d = find(cwd(), name_id(szDirName));
    if (!d || d->type != DIR)
        return S4_FILE_NOT_FOUND;
    dev.cwd = d;
    return S4_SUCCESS;
}

int S4Control(CONTEXT *pDevice, unsigned int dwControlCode, const void *pvRequest, unsigned int dwRequestSize,
              void *pReply, unsigned int dwReplySize, unsigned int *pdwBytesReturned)
{
    int r = check(pDevice, 0);
    char name[5] = "";
    EFINFO info;
    node *f;

    if (r)
        return r;
    if (dwControlCode == S4_GET_SERIAL_NUMBER) {
        if (!pReply || dwReplySize < sizeof dev.id)
            return S4_INSUFFICIENT_BUFFER;
        memcpy(pReply, dev.id, sizeof dev.id);
        if (pdwBytesReturned)
            *pdwBytesReturned = sizeof dev.id;
        return S4_SUCCESS;
    }
    if (dwControlCode != S4_EF_INFO)
        return S4_UNSUPPORTED;
    if (pvRequest && dwRequestSize < sizeof name)
        memcpy(name, pvRequest, dwRequestSize);
    f = find(cwd(), name_id(name));
    if (!f || f->type == DIR)
        return S4_FILE_NOT_FOUND;
    if (!pReply || dwReplySize < sizeof info)
        return S4_INSUFFICIENT_BUFFER;
    info = (EFINFO){ f->id, f->type, f->size };
    memcpy(pReply, &info, sizeof info);
    if (pdwBytesReturned)
        *pdwBytesReturned = sizeof info;
    return S4_SUCCESS;
}

/* The program hands its request back as its reply. */
int S4Execute(CONTEXT *pDevice, const char *szExecuteName, const void *pvRequest, unsigned int dwRequestSize,
              void *pReply, unsigned int dwReplySize, unsigned int *pdwBytesReturned)
{
    int r = check(pDevice, USER_OK);
    unsigned int n = dwRequestSize < dwReplySize ? dwRequestSize : dwReplySize;
    node *f;

    if (r)
        return r;
    f = find(cwd(), name_id(szExecuteName));
    if (!f)
        return S4_FILE_NOT_FOUND;
    if (f->type != EF_EXE)
        return S4_FILE_TYPE_MISMATCH;
    if (n)
        memmove(pReply, pvRequest, n);
    if (pdwBytesReturned)
        *pdwBytesReturned = n;
    return S4_SUCCESS;
}

/* The data comes from szLocalFile when it is given, else from the buffer. */
int S4WriteFile(CONTEXT *pDevice, const char *szLocalFile, unsigned int dwType, const void *pvBufferToWrite,
                unsigned int dwBytesToWrite, unsigned int dwFlags, unsigned int *pdwID, unsigned int dwEfSize,
                char cKRC)
{
    int r = check(pDevice, DEV_OK), id;
    unsigned int type = dwType == S4_EXE_FILE || dwType == S4_XA_EXE_FILE ? EF_EXE
                      : dwType == S4_DATA_FILE ? EF_DATA
                      : dwType == S4_RSA_PUBLIC_FILE || dwType == S4_RSA_PRIVATE_FILE ? EF_KEY : DIR;
    long len = dwBytesToWrite;
    char *file;

    if (r)
        return r;
    if (type == DIR)
        return S4WF_INVALID_FILE_TYPE;
    if (!pdwID)
        return S4WF_INVALID_FILE_ID;
    file = read_file(szLocalFile, &len);
    if (szLocalFile && !file)
        return S4WF_INVALID_PC_FILE;
    id = *pdwID;
    if (dwFlags == S4_CREATE_NEW)
        for (id = 1; find(cwd(), id); id++)
            ;
    r = store(id, type, dwFlags, file ? file : pvBufferToWrite, len, len < dwEfSize ? dwEfSize : len);
    if (r == S4_SUCCESS)
        *pdwID = id;
    free(file);
    return r;
}

int PS4WriteFile(CONTEXT *pDevice, const char *szDstName, const char *szLocalFile, unsigned int *pdwID,
                 unsigned int dwSenseFlags, unsigned int dwFileType, unsigned int *pdwBytesReturned)
{
    int r = check(pDevice, DEV_OK), id = name_id(szDstName);
    unsigned char *prog;
    char *text;
    long size;

    if (r)
        return r;
    if (dwFileType != S4_HEX_FILE && dwFileType != S4_XA_HEX_FILE)
        return S4WF_INVALID_FILE_TYPE;
    if (id < 0)
        return S4WF_INVALID_FILE_ID;
    text = read_file(szLocalFile, &size);
    prog = calloc(1, MAX_PROG);
    size = text ? parse_hex(text, prog) : -1;
    r = size < 0 ? S4WF_INVALID_PC_FILE : store(id, EF_EXE, dwSenseFlags, prog, size, size);
    if (r == S4_SUCCESS) {
        if (pdwID)
            *pdwID = id;
        if (pdwBytesReturned)
            *pdwBytesReturned = size;
    }
    free(text);
    free(prog);
    return r;
}
